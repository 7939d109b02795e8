/*
 * Drives PlayerActivity through the inherited host and server helpers. It checks how the player
 * shows its WebView, routes links and commands from the page, and checks or restarts when the
 * configured root address or package changes. It also checks what it reports about connectivity,
 * notification tokens and statistics, how it answers geolocation prompts and how it handles back.
 * Each test starts the app, then runs turns with host.runUntil or host.step until the awaited
 * activity or server call appears, since started activities and posted work only take effect on
 * those turns. PlayerActivity.mWebView is read again after each restart, because a new player
 * replaces it.
 */
package com.quarafen.taxicollectif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.quarafen.taxicollectif.Helpers.NotificationHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PlayerActivityTest extends AppTestCase {

    /**
     * Runs turns until the player's mCurrentState reads "stateInit" and reports whether it got
     * there in time; String.valueOf makes a null state compare as false instead of throwing.
     */
    private boolean checkDone(PlayerActivity player) throws InterruptedException {
        return host.runUntil(() -> String.valueOf(player.mCurrentState).equals("stateInit"));
    }

    @Test
    public void contentShowsOnPageFinishedUnlessItShowsItself() throws Exception {
        PlayerActivity player = startApp();
        WebView webView = PlayerActivity.mWebView;
        // The player puts the static WebView in as the first child of the placeholder.
        assertSame(webView, ((ViewGroup) player.findViewById(R.id.webViewPlaceholder)).getChildAt(0));
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        // The finish callback is invoked by hand because nothing loads a page here; finishing
        // injects the online flag script and reveals the WebView, which starts invisible.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        assertEquals("javascript:ipc_app_is_online=1;", lastUrl(webView));
        assertEquals(View.VISIBLE, webView.getVisibility());

        // With LOADING_AVAILABLE_FROM_CONTENT set, the page is left to reveal itself, so a
        // finished load keeps the new WebView invisible. The test waits for a different player on
        // top before reading the replaced mWebView.
        configure("LOADING_AVAILABLE_FROM_CONTENT", true);
        player.displayMainActivity();
        assertTrue(host.runUntil(() -> host.top() instanceof PlayerActivity && host.top() != player));
        WebView newWebView = PlayerActivity.mWebView;
        shadowOf(newWebView).getWebViewClient().onPageFinished(newWebView, newWebView.getUrl());
        assertEquals(View.INVISIBLE, newWebView.getVisibility());
    }

    @Test
    public void linksAndCommandsFromTheContent() throws Exception {
        startApp();
        WebView webView = PlayerActivity.mWebView;
        // follow returns true when the player takes the link over; stopLoading shows the WebView
        // and startLoading hides it again.
        assertTrue(follow(webView, "js2objc://stopLoading"));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(follow(webView, "js2objc://startLoading"));
        assertEquals(View.INVISIBLE, webView.getVisibility());

        // The httpf scheme becomes http in the ACTION_VIEW intent handed to an outside viewer.
        assertTrue(follow(webView, "httpf://localhost/guide.pdf"));
        Intent viewer = lastStarted();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("http://localhost/guide.pdf", viewer.getDataString());
        // tel links open the dialer, and mailto links open a mail intent whose recipient is the
        // first entry of the EXTRA_EMAIL array.
        assertTrue(follow(webView, "tel:0102030405"));
        assertEquals(Intent.ACTION_DIAL, lastStarted().getAction());
        assertTrue(follow(webView, "mailto:contact@localhost"));
        assertEquals("contact@localhost", lastStarted().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Iframes allowed: an http link stays in the player, an httpf link opens the in-app browser
        assertFalse(follow(webView, SERVER + "page.html"));
        // The in-app browser gets the http form of the address as its targetUrl extra, here SERVER
        // plus page.html.
        assertTrue(follow(webView, "httpf://localhost:8765/page.html"));
        assertEquals(SERVER + "page.html", lastStarted().getStringExtra("targetUrl"));
        // Iframes forbidden: any outside http link opens the in-app browser
        DatasManager.getInstance(webView.getContext()).configurationJson.put("IFRAMES_ALLOWED", false);
        assertTrue(follow(webView, SERVER + "mobile.html"));
        Intent browser = lastStarted();
        // The outside link opens BlankActivity, given the address as targetUrl.
        assertEquals(BlankActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(SERVER + "mobile.html", browser.getStringExtra("targetUrl"));
    }

    @Test
    public void unchangedContentKeepsThePlayer() throws Exception {
        PlayerActivity player = startApp();
        assertTrue(checkDone(player));
        // The count is taken first so that equality afterwards proves regaining focus started
        // nothing.
        int started = host.started.size();
        // Regaining focus re-runs the check; unchanged content ends in stateInit again with the
        // same player on top.
        player.onWindowFocusChanged(true);
        assertTrue(checkDone(player));
        assertSame(player, host.top());
        assertEquals(started, host.started.size());
    }

    @Test
    public void changedRootAddressOrPackageRestartsTheApp() throws Exception {
        // Configured before startApp, so the first player loads page.html.
        configure("ROOT_URL", SERVER + "page.html");
        assertTrue(checkDone(startApp()));
        // Rotated, the player goes on checking
        PlayerActivity pagePlayer = (PlayerActivity) host.recreate();
        assertTrue(checkDone(pagePlayer));

        // Once the root points at packages/1024.zip, the next focus starts a new player whose
        // issueId extra is the zip name without its extension.
        configure("ROOT_URL", SERVER + "packages/1024.zip");
        pagePlayer.onWindowFocusChanged(true);
        assertTrue(host.runUntil(() -> host.top() instanceof PlayerActivity && host.top() != pagePlayer));
        PlayerActivity packagePlayer = (PlayerActivity) host.top();
        assertEquals("1024", packagePlayer.getIntent().getStringExtra("issueId"));
        assertTrue(checkDone(packagePlayer));

        // A changed file changes the package served for 1024, so refocusing restarts with a fresh
        // WebView, and the unpacked index.html in the document folder holds the new text.
        write("packages/1024/index.html", "<html><body>New edition</body></html>");
        WebView oldWebView = PlayerActivity.mWebView;
        packagePlayer.onWindowFocusChanged(true);
        assertTrue(host.runUntil(() -> host.top() instanceof PlayerActivity && host.top() != packagePlayer));
        assertNotSame(oldWebView, PlayerActivity.mWebView);
        File index = new File(DatasManager.getDocumentFolder(), "1024/index.html");
        assertEquals("<html><body>New edition</body></html>", new String(Files.readAllBytes(index.toPath()), "UTF-8"));
    }

    @Test
    public void connectivityChangesAreToldToTheContent() throws Exception {
        startApp();
        Context application = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline; one step delivers the broadcast, and the player
        // tells the page ipc_app_is_online=0.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.step();
        assertEquals("javascript:ipc_app_is_online=0;", lastUrl(PlayerActivity.mWebView));
    }

    @Test
    public void registrationIdIsStoredAndSentWithTheIssue() throws Exception {
        startApp();
        Context application = RuntimeEnvironment.getApplication();
        // The registration id arrives later, so the test waits for it before URL-encoding it as
        // the form bodies carry it.
        assertTrue(host.runUntil(() -> !NotificationHelper.getRegistrationId(application).isEmpty()));
        String token = URLEncoder.encode(NotificationHelper.getRegistrationId(application), "UTF-8");
        // Two calls are expected, one adding the token for the platform and one binding it to
        // issue 1024.
        assertTrue(host.runUntil(() -> server.received.contains("/ws action=addNotificationWithToken&token=" + token + "&platform=android")
                && server.received.contains("/ws action=addNotificationForIssueId&token=" + token + "&issueId=1024")));

        // A page has no issue of its own: the configuration's notifications issue is used
        server.received.clear();
        // The page root carries no issue, so the expected id is 2048, taken from the
        // configuration.
        configure("ROOT_URL", SERVER + "page.html");
        startApp();
        assertTrue(host.runUntil(() -> server.received.contains("/ws action=addNotificationForIssueId&token=" + token + "&issueId=2048")));
    }

    @Test
    public void storedPackageSendsPlayerLoadedStatistics() throws Exception {
        startApp();
        // The form body must match exactly; details is five URL-encoded semicolons.
        assertTrue(host.runUntil(() -> server.received.contains("/stats issueId=1024&pageId=0&eventType=18&platform=2&userId=0&details=%3B%3B%3B%3B%3B")));
    }

    @Test
    public void geolocationAnswersWithThePermission() throws Exception {
        PlayerActivity player = startApp();
        WebChromeClient chrome = shadowOf(PlayerActivity.mWebView).getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        // A prompt without the permission makes the player request it; each callback records the
        // allow flag it is given.
        chrome.onGeolocationPermissionsShowPrompt(SERVER, (origin, allow, retain) -> answers.add(allow));
        assertEquals(permissions[0], shadowOf(player).getLastRequestedPermission().requestedPermissions[0]);
        // Denial answers the first prompt with false, the second request is granted with true, and
        // once granted the third prompt answers true, giving false, true, true.
        player.onRequestPermissionsResult(shadowOf(player).getLastRequestedPermission().requestCode, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        chrome.onGeolocationPermissionsShowPrompt(SERVER, (origin, allow, retain) -> answers.add(allow));
        player.onRequestPermissionsResult(shadowOf(player).getLastRequestedPermission().requestCode, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(player).grantPermissions(permissions);
        chrome.onGeolocationPermissionsShowPrompt(SERVER, (origin, allow, retain) -> answers.add(allow));
        assertEquals(List.of(false, true, true), answers);
    }

    @Test
    public void backGoesBackInTheContentElseLeaves() throws Exception {
        PlayerActivity player = startApp();
        // When the WebView can go back, back calls goBack once and leaves the player open;
        // otherwise the player finishes.
        shadowOf(PlayerActivity.mWebView).setCanGoBack(true);
        player.onBackPressed();
        assertEquals(1, shadowOf(PlayerActivity.mWebView).getGoBackInvocations());
        assertFalse(player.isFinishing());
        shadowOf(PlayerActivity.mWebView).setCanGoBack(false);
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }
}
