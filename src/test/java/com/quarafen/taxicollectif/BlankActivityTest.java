/*
 * Drives the in-app browser, BlankActivity, which the player opens with openBlank, against the
 * stub server, always starting from a player that is already running. Each test waits, through
 * shown, until the browser shows either its WebView or the error label, and so covers both
 * outcomes. The shadow WebView loads nothing by itself, so the tests call its client's callbacks
 * and its link check by hand, and read back the address it was last asked to load.
 * BlankActivity.mWebView is static, so each check reads the WebView of the browser opened last.
 */
package com.quarafen.taxicollectif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import java.io.File;

public class BlankActivityTest extends AppTestCase {
    private PlayerActivity player;

    @Before
    public void startPlayer() throws Exception {
        // startApp returns once MainActivity has handed over, so the root package is already
        // unpacked and the player is on top.
        player = startApp();
    }

    /// Opens the address from the player, and waits for the in-app browser to show it (or its error).
    private BlankActivity openBlank(String url) throws InterruptedException {
        player.openBlank(url);
        assertTrue(host.runUntil(() -> host.top() instanceof BlankActivity));
        return shown((BlankActivity) host.top());
    }

    private BlankActivity shown(BlankActivity blank) throws InterruptedException {
        TextView status = blank.findViewById(R.id.statusLabel);
        String error = blank.getString(R.string.MAIN_ERROR);
        // Waiting for either outcome lets the unreachable address at the end of
        // addressIsShownByItsType use the same helper.
        assertTrue(host.runUntil(() -> status.getText().toString().equals(error)
                || BlankActivity.mWebView.getVisibility() == View.VISIBLE));
        return blank;
    }

    /// Loads the page as the WebView would, telling the browser's client.
    private void finishLoading() {
        WebView webView = BlankActivity.mWebView;
        // Both callbacks take the last loaded address, so a page counts as finished only once it
        // has been asked to load; the bar checks are made after this call.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, lastUrl(webView), null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, lastUrl(webView));
    }

    private void close(BlankActivity blank) throws InterruptedException {
        blank.findViewById(R.id.closeButton).performClick();
        // Closing counts as done only when the player itself, not another browser, is back on top.
        assertTrue(host.runUntil(() -> host.top() == player));
    }

    @Test
    public void addressIsShownByItsType() throws Exception {
        player.openBlank(SERVER + "packages/2048.zip");
        // The single step starts the address check, and recreate then rotates the browser while
        // that check runs.
        host.step();
        // Rotated while the address is checked, the browser opens it all the same
        BlankActivity blank = shown((BlankActivity) host.recreate());
        // The file name "2048" is all digits, so it becomes the issue id, and the package is
        // unpacked into that folder of the document folder and loaded from there.
        assertEquals("file:///" + new File(DatasManager.getDocumentFolder(), "2048/index.html").getAbsolutePath(), lastUrl(BlankActivity.mWebView));
        // Full progress shows that the download of the package completed.
        assertEquals(100, ((ProgressBar) blank.findViewById(R.id.progressBar)).getProgress());
        finishLoading();
        // A package shows only the lone close button, while a standard page shows the navigation
        // bar instead.
        assertEquals(View.INVISIBLE, blank.findViewById(R.id.navigationBar).getVisibility());
        assertEquals(View.VISIBLE, blank.findViewById(R.id.buttonCloseAlone).getVisibility());
        close(blank);

        blank = openBlank(SERVER + "page.html");
        assertEquals(SERVER + "page.html", lastUrl(BlankActivity.mWebView));
        finishLoading();
        assertEquals(View.VISIBLE, blank.findViewById(R.id.navigationBar).getVisibility());
        assertEquals(View.INVISIBLE, blank.findViewById(R.id.buttonCloseAlone).getVisibility());
        close(blank);

        write("moved.html", "<html><head><meta name=\"ipc-mobile-package\" content=\"packages/9999.zip\"></head></html>");
        blank = openBlank(SERVER + "moved.html");
        // Although this page names a package, the browser still shows the page at its own address.
        assertEquals(SERVER + "moved.html", lastUrl(BlankActivity.mWebView));
        close(blank);

        blank = openBlank(SERVER + "missing.html");
        assertEquals(blank.getString(R.string.MAIN_ERROR), ((TextView) blank.findViewById(R.id.statusLabel)).getText().toString());
    }

    @Test
    public void linksAndCommandsFromTheContent() throws Exception {
        BlankActivity blank = openBlank(SERVER + "page.html");
        finishLoading();
        WebView webView = BlankActivity.mWebView;
        // The app takes this command, so the close button then sends the content's
        // closeFullscreenAction instead of closing the browser.
        assertTrue(follow(webView, "js2objc://openFullScreen"));
        blank.findViewById(R.id.closeButton).performClick();
        assertTrue(lastUrl(webView).contains("window.ipc_player.closeFullscreenAction()"));
        assertFalse(blank.isFinishing());
        assertTrue(follow(webView, "js2objc://closeFullScreen"));

        // This link goes to another app as a plain http address, while the link to the stub
        // server's host and port, further down, loads in the same WebView.
        follow(webView, "httpf://localhost/guide.pdf");
        assertEquals("http://localhost/guide.pdf", lastStarted().getDataString());
        assertTrue(follow(webView, "tel:0102030405"));
        assertEquals(Intent.ACTION_DIAL, lastStarted().getAction());
        assertTrue(follow(webView, "mailto:contact@localhost"));
        assertEquals(Intent.ACTION_SEND, lastStarted().getAction());
        assertTrue(follow(webView, "httpf://localhost:8765/mobile.html"));
        assertEquals(SERVER + "mobile.html", lastUrl(webView));
        close(blank);
    }

    @Test
    public void ipcContentOpensHttpfLinksApartAndClosesOnRequest() throws Exception {
        BlankActivity blank = openBlank(SERVER + "packages/2048.zip");
        finishLoading();
        // The WebView is kept here because the second browser replaces the static one, and the
        // close link must still go to the first.
        WebView webView = BlankActivity.mWebView;
        follow(webView, "httpf://localhost:8765/page.html");
        assertTrue(host.runUntil(() -> host.top() != blank));
        shown((BlankActivity) host.top());
        assertEquals(SERVER + "page.html", lastUrl(BlankActivity.mWebView));
        // The close address, with its "#_=_" fragment, finishes this browser.
        assertTrue(follow(webView, SERVER + "close?#_=_"));
        assertTrue(blank.isFinishing());
    }

    @Test
    public void navigationButtonsAndBackKey() throws Exception {
        BlankActivity blank = openBlank(SERVER + "page.html");
        // The shadow records no history of its own, so two entries are pushed for the buttons and
        // the back key to move through.
        shadowOf(BlankActivity.mWebView).pushEntryToHistory(SERVER + "page.html");
        shadowOf(BlankActivity.mWebView).pushEntryToHistory(SERVER + "mobile.html");
        blank.findViewById(R.id.backButton).performClick();
        assertEquals(SERVER + "page.html", BlankActivity.mWebView.getUrl());
        blank.findViewById(R.id.forwardButton).performClick();
        assertEquals(SERVER + "mobile.html", BlankActivity.mWebView.getUrl());
        blank.onBackPressed();
        assertEquals(SERVER + "page.html", BlankActivity.mWebView.getUrl());
        blank.onBackPressed();
        // With no earlier entry left, the back key leaves the browser for the player.
        assertTrue(host.runUntil(() -> host.top() == player));

        openBlank(SERVER + "mobile.html");
        // This page names a package of the stub content, so the browser opens that package's
        // index.
        assertTrue(lastUrl(BlankActivity.mWebView).endsWith("2048/index.html"));

        // Left and opened again before the former browser is destroyed
        host.top().onBackPressed();
        openBlank(SERVER + "page.html");
        assertEquals(SERVER + "page.html", lastUrl(BlankActivity.mWebView));
    }
}
