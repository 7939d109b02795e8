/*
 * Hosts one shared WebView that shows either a remote player URL or a locally stored issue's
 * index.html, routes its special links, and checks in the background whether the app's
 * configuration or main package needs updating. onCreate builds the WebView once into a static
 * field, so later instances reattach the same view with its page and history. LinkWebViewClient
 * turns intercepted URLs into commands, external intents or BlankActivity screens, and injects
 * JavaScript globals after each page finishes. Regaining focus starts the update state machine in
 * executeNextState, which each AsyncTask re-enters from onPostExecute, restarting through
 * MainActivity when an update is needed. GCM registration runs alongside to send the token, and
 * the geolocation permission flow spans the chrome client and onRequestPermissionsResult through
 * the stored origin and callback.
 */
package com.quarafen.taxicollectif;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quarafen.taxicollectif.Helpers.Helper;
import com.quarafen.taxicollectif.Helpers.NotificationHelper;
import com.quarafen.taxicollectif.Stats.StatsEngine;
import com.quarafen.taxicollectif.Stats.StatsMessage;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

public class PlayerActivity extends Activity {
    protected FrameLayout webViewPlaceholder;
    /**
     * Set in onCreate and read through getActivity by the web client and the background tasks,
     * which need a context to reach DatasManager.
     */
    protected static PlayerActivity activity;
    /**
     * Static so that it outlives the activity: onCreate only builds a new view when this is null,
     * otherwise the existing page and its history are moved into the new layout.
     */
    protected static WebView mWebView;
    /**
     * Each value names the step that has just been started, so that the next call to
     * executeNextState knows which result it is receiving.
     */
    private enum mState {stateInit, stateDownloadingConfig, stateReadingConfig, stateCheckingUrlType, stateCheckingPackageValidity, stateGeneralError}
    protected mState mCurrentState = mState.stateInit;
    protected IpcWebChromeClient mWebChromeClient;
    protected LinkWebViewClient mWebViewClient;
    protected WebSettings mWebSettings;
    protected GoogleCloudMessaging gcm;
    protected String regid;
    /**
     * Remote URL from the "issueUrl" extra; catchGoto also compares against it so that navigating
     * back to the player itself stays inside the WebView.
     */
    protected String mPlayerUrl;

    /**
     * Matched in onRequestPermissionsResult to recognise the geolocation request; both sides only
     * need to use the same constant.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /// Issue id used to filter the notifications when no player issue id is given.
    protected String mNotificationsIssueId;
    /// Issue id of the locally stored player, used for statistics and notifications.
    /// When set, a first statistics message indicates that the app player has loaded.
    protected String mPlayerIssueId;
    /// Engine used to send statistics
    protected StatsEngine mStatsEngine;

    /**
     * Origin and callback of a pending geolocation prompt, held between requestPermissions and its
     * result, then cleared; a second prompt before the answer replaces the first.
     */
    protected String mOrigin;
    protected GeolocationPermissions.Callback mCallback;

    // Async tasks for checkers
    public AsyncTask currentTask;

    public static PlayerActivity getActivity() {
        return PlayerActivity.activity;
    }

    /**
     * The cast throws ClassCastException if anything other than a PlayerActivity is passed.
     */
    public static void setActivity(Activity activity) {
        PlayerActivity.activity = (PlayerActivity)activity;
    }

    protected Boolean mInitialPageIsLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        // We define this as default activity
        PlayerActivity.setActivity(this);

        // Initializes the loading image and start rotation
        ImageView favicon = (ImageView) findViewById(R.id.loadingImage);
        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.loading_rotation);
        // The rotating image stays on screen behind the WebView, which starts invisible until the
        // content is shown.
        favicon.startAnimation(rotation);

        // Check and create the webview to embed the application
        if (PlayerActivity.mWebView == null) {
            // First access to update checkers
            mCurrentState = mState.stateInit;

            // The extras are read only when the shared WebView is first built; a recreated
            // activity that reuses the view skips this block.
            Intent intent = getIntent();
            mPlayerUrl = intent.getStringExtra("issueUrl");
            mPlayerIssueId = intent.getStringExtra("issueId");

            // The view is created with this activity as its context and kept in the static field
            // for later instances.
            PlayerActivity.mWebView = new WebView(this);
            // Stays hidden until onPageFinished shows it, or until the content sends the
            // "stopLoading" command.
            PlayerActivity.mWebView.setVisibility(View.INVISIBLE);
            // Passing true also deletes cached files on disk, so the first load fetches fresh
            // content.
            PlayerActivity.mWebView.clearCache(true);
            PlayerActivity.mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mWebViewClient = new LinkWebViewClient();
            PlayerActivity.mWebView.setWebViewClient(mWebViewClient);
            mWebChromeClient = new IpcWebChromeClient();
            PlayerActivity.mWebView.setWebChromeClient(mWebChromeClient);
            // The smallest initial scale together with the wide viewport makes the page start
            // zoomed out to its full width.
            PlayerActivity.mWebView.setInitialScale(1);
            PlayerActivity.mWebView.setBackgroundColor(Color.TRANSPARENT);
            this.mWebSettings = PlayerActivity.mWebView.getSettings();
            this.mWebSettings.setSupportZoom(true);
            this.mWebSettings.setDomStorageEnabled(true);
            this.mWebSettings.setJavaScriptEnabled(true);
            this.mWebSettings.setGeolocationEnabled(true);
            this.mWebSettings.setUseWideViewPort(true);
            // For Android 4.1+, we need this to load file://
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Lets a local index.html read its sibling files through file URLs, while still
                // denying those pages access to other origins.
                this.mWebSettings.setAllowFileAccessFromFileURLs(true);
                this.mWebSettings.setAllowUniversalAccessFromFileURLs(false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Lets the content start audio and video without a tap.
                this.mWebSettings.setMediaPlaybackRequiresUserGesture(false);
            }
            mInitialPageIsLoading = true;
            // Initializes notifications
            if (this.mPlayerIssueId == null) {
                // Only when no local issue is shown; registerInIpcTask then subscribes to this
                // issue id instead.
                mNotificationsIssueId = DatasManager.getInstance(this).getNotificationsIssueId();
            }
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = NotificationHelper.getRegistrationId(getApplicationContext());

            // Without a stored token, a new registration is made, and that task sends the token
            // itself; with a token, it is sent to the backend right away.
            if (regid == null || regid.isEmpty()) {
                registerInBackground();
            } else {
                new registerInIpcTask().execute();
            }

            // We load url from two possible sources :
            // - Main url, from Intent extra 'issueUrl'
            // - Local url, from Intent extra 'issueId'
            if (mPlayerUrl != null && mPlayerUrl.length() > 0) {
                // A non-empty remote URL wins when both extras are given.
                PlayerActivity.mWebView.loadUrl(mPlayerUrl);
            } else if (mPlayerIssueId != null && mPlayerIssueId.length() > 0) {
                DatasManager.getInstance(this);
                // Built as document folder, then the issue id, then index.html; for issue id "42"
                // the page is .../42/index.html inside the document folder.
                String pathToResources = DatasManager.getDocumentFolder() + File.separator + mPlayerIssueId + File.separator + "index.html";
                File indexFile = new File(pathToResources);
                PlayerActivity.mWebView.loadUrl("file:///" + indexFile.getAbsolutePath());
                // Initialization of the stats engine
                String statsUrl = DatasManager.getInstance(this).statsUrl;
                // The stats engine is only created for locally stored issues; the first message
                // tells the server that the player has loaded.
                mStatsEngine = new StatsEngine(this, statsUrl, true, false);
                mStatsEngine.transmitMessage(new StatsMessage(mPlayerIssueId, "0", 18, "2", "0", "", "", "", "", "", ""), true);
            }
        }

        // Add the webview to the activity display
        webViewPlaceholder = (FrameLayout)findViewById(R.id.webViewPlaceholder);
        /// If the webview has already a parent, we must detach it
        /// before adding to our view.
        if (PlayerActivity.mWebView.getParent() != null) {
            ((FrameLayout)PlayerActivity.mWebView.getParent()).removeView(PlayerActivity.mWebView);
        }
        // A view can have only one parent, which is why the detach above must run before this add.
        if (PlayerActivity.mWebView != null && this.webViewPlaceholder != null) {
            webViewPlaceholder.addView(PlayerActivity.mWebView);
        }
    }

    @Override
    protected void onDestroy() {
        // Only the most recently started checker task is held in currentTask, so that is the one
        // interrupted here.
        super.onDestroy();
        // If we have pending tasks, we have to cancel them.
        if (currentTask != null) currentTask.cancel(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The chain only starts from stateInit, so regaining focus while a check is running does
        // not start a second one; once a chain ends back in stateInit, each later focus gain runs
        // a new check.
        if (hasFocus) {
            if (mCurrentState == mState.stateInit) {
                executeNextState(null);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and only leaves the activity when there is no
        // earlier page.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public void updateNetworkStatus() {
        if (mWebView != null) {
            boolean isOnline = Helper.isOnline();
            // Sets the page's global ipc_app_is_online to 1 or 0 by running a javascript: URL in
            // the current page.
            PlayerActivity.mWebView.loadUrl("javascript:ipc_app_is_online="+(isOnline ? "1" : "0")+";");
        }
    }


    public void openBlank(String targetUrl) {
        // Zero animations on both sides make the switch to BlankActivity show no transition.
        this.overridePendingTransition(0, 0);
        Intent intent = new Intent(this.getApplicationContext(), BlankActivity.class);
        intent.putExtra("targetUrl", targetUrl);
        intent.putExtra("fullscreenMode", false);
        this.startActivity(intent);
        this.overridePendingTransition(0, 0);
    }

    private class IpcWebChromeClient extends WebChromeClient {
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Returning true marks the message as handled; it goes to logcat with a "JS>" prefix.
            Log.d("Standalone iPC", "JS>" + cm.message());
            return true;
        }

        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Android 6.0+ requires dynamic permission instead of static permissions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Marshmallow on, location access must be granted at run time, not only
                // declared.
                int hasAccessFineLocationPermission = checkSelfPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION);

                if (hasAccessFineLocationPermission != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                    // The request is asynchronous; the answer arrives in
                    // onRequestPermissionsResult.
                    requestPermissions(permissions, REQUEST_CODE_ASK_PERMISSIONS);
                    // We store the geolocation callback to send an answer later (after user interaction)
                    mOrigin = origin;
                    mCallback = callback;
                    // The answer is sent back in onRequestPermissionsResult method.
                } else {
                    // If we have the permission now, we just invoke callback.
                    callback.invoke(origin, true, false);
                }
            } else {
                // A correct AndroidManifest.xml is enough for pre-Marshmallow releases.
                callback.invoke(origin, true, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // An empty grantResults array, as when the dialog is dismissed, is handled as a
                // refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // We have the permission, geolocation callback invoke.
                    if (mCallback != null && mOrigin != null) {
                        // Arguments are allow = true and retain = false, so the page may be asked
                        // again next time.
                        mCallback.invoke(mOrigin, true, false);
                    }
                    // Cleared in both branches so that a later result cannot invoke a stale
                    // callback.
                    mCallback = null;
                    mOrigin = null;
                } else {
                    // We don't have the permission, geolocation is refused.
                    if (mCallback != null) {
                        // Denies location to the page without remembering the decision.
                        mCallback.invoke(mOrigin, false, false);
                    }
                    mCallback = null;
                    mOrigin = null;
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private class LinkWebViewClient extends WebViewClient {

        /**
         * Returns true when the URL was handled here so the WebView does not load it, and false to
         * let the WebView navigate normally; the branches are tried in order and the first match
         * wins.
         */
        private boolean catchGoto(String theUrl) {
            boolean isSameUrl = false;
            try {
                URL currentUrl = new URL(PlayerActivity.mWebView.getUrl());
                URL targetUrl = new URL(theUrl);
                String currentUrlText = currentUrl.getProtocol() + "://" + currentUrl.getAuthority() + currentUrl.getPath();
                String targetUrlText = targetUrl.getProtocol() + "://" + targetUrl.getAuthority() + targetUrl.getPath();
                isSameUrl = currentUrlText.equalsIgnoreCase(targetUrlText);
            } catch (Exception e) {
                Log.v("Standalone iPC", "Cannot parse current URL");
            }
            if (theUrl.startsWith("js2objc")) {
                String[] commandElements = theUrl.replace("js2objc://", "").split("/");
                if (commandElements != null && commandElements.length > 0) {
                    String commandName = commandElements[0];
                    Log.d("Standalone iPC", "Command " + commandName + " received from JS");
                    if (commandName != null && commandName.equalsIgnoreCase("startLoading")) {
                        mWebView.setVisibility(View.INVISIBLE);
                    } else if (commandName != null && commandName.equalsIgnoreCase("stopLoading")) {
                        mWebView.setVisibility(View.VISIBLE);
                    }
                }
            } else if (theUrl.endsWith(".pdf")) {
                // We open PDF files using an external viewer
                theUrl = theUrl.replace("httpf", "http");
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(theUrl));
                try {
                    startActivity(i);
                } catch (Exception e) {
                    Log.e("Standalone iPC", "No PDF viewer installed");
                }
            } else if (!DatasManager.getInstance(PlayerActivity.getActivity()).areIframesAllowed() && !theUrl.equalsIgnoreCase(mPlayerUrl) && theUrl.contains("http")) {
                theUrl = theUrl.replace("httpf", "http");
                Log.d("Standalone iPC", "Go to URL: " + theUrl);
                openBlank(theUrl);
            } else if (theUrl.contains("httpf")) {
                theUrl = theUrl.replace("httpf", "http");
                Log.d("Standalone iPC", "Go to URL: " + theUrl);
                openBlank(theUrl);
            } else if (theUrl.contains("tel:")) {
                // ACTION_DIAL only fills in the number; the user still starts the call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(theUrl));
                startActivity(callIntent);
            } else if (theUrl.contains("mailto:")) {
                try {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    // Everything after "mailto:" is passed as the single recipient address of a
                    // plain text message.
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ theUrl.replace("mailto:", "") });
                    startActivity(emailIntent);
                } catch (Exception e) {
                    Log.e("Standalone iPC", "No email client configured");
                }
            } else {
                // Any other url is loaded by the webview itself
                return false;
            }
            return true;
        }


        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only logged; the page is not changed or retried.
            Log.e("Standalone iPC", "Error loading request: " + error.toString());
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        /**
         * The injected JavaScript defines applyInitialParameters, which sets the player globals,
         * and checkInitialParameters, which polls every 100 ms until ipc_player is non-null and
         * then applies them; this runs after every page finish, not only the first.
         */
        public void onPageFinished(WebView view, String url) {
            if (PlayerActivity.mWebView != null) {
                // Applies javascript parameters
                String javascriptFunction = "function applyInitialParameters() {\n";
                // regid can still be null while registration runs in the background; the page then
                // gets no ipc_notification_id.
                if (regid != null) {
                    javascriptFunction += "\tipc_notification_id = '" + regid + "';\n";
                }
                javascriptFunction += "\tipc_bundle_id = '" + PlayerActivity.getActivity().getPackageName() + "';\n";
                javascriptFunction += "\tipc_standaloneAppMode = 2;\n";
                javascriptFunction += "\tif (typeof setDisplayFullscreenCloseButton == 'function') setDisplayFullscreenCloseButton(false);\n";
                javascriptFunction += "}";
                String javascriptCheckFunction = "function checkInitialParameters() {\n";
                javascriptCheckFunction += "\tif (ipc_player != null) {\n";
                javascriptCheckFunction += "\t\tapplyInitialParameters();\n";
                javascriptCheckFunction += "\t} else {\n";
                javascriptCheckFunction += "\t\tsetTimeout(checkInitialParameters,100);\n";
                javascriptCheckFunction += "\t}\n";
                javascriptCheckFunction += "}";
                // Both functions must be defined in the page before the third call starts the
                // polling, so these three loads must keep this order.
                PlayerActivity.mWebView.loadUrl("javascript:" + javascriptFunction + ";");
                PlayerActivity.mWebView.loadUrl("javascript:" + javascriptCheckFunction + ";");
                PlayerActivity.mWebView.loadUrl("javascript:checkInitialParameters();");
                updateNetworkStatus();
                // Display the webview now, unless the content itself
                // shows it once loaded (through the "stopLoading" command).
                if (!DatasManager.getInstance(getActivity()).isLoadingAvailableFromContent()) {
                    PlayerActivity.mWebView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // All interception goes through catchGoto, whose boolean is passed straight back to
            // the WebView.
            return catchGoto(url);
        }
    }

    private void registerInBackground() {
        new registerInBackgroundTask().execute(null, null, null);
    }

    private void sendRegistrationIdToBackend() {
        new registerInIpcTask().execute();
    }

    /**
     * Finishes this activity before starting MainActivity, so back does not return to the old
     * player.
     */
    public void displayMainActivity()
    {
        this.overridePendingTransition(0, 0);
        Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
        finish();
        this.startActivity(intent);
        this.overridePendingTransition(0, 0);
    }

    /* ------------------------------------------------------------------------ */
    /* AsyncTasks for checkers                                                  */
    /* ------------------------------------------------------------------------ */

    /**
     * Registers the application with GCM servers asynchronously, then sends
     * and stores the registration ID.
     */
    public class registerInBackgroundTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Runs off the UI thread because register blocks on the network.
            String msg = "";
            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                }
                // The returned token is written into the shared regid field, which onPageFinished
                // and registerInIpcTask read.
                regid = gcm.register("YOUR_GCM_SENDER_ID");
                msg = "Device registered, registration ID=" + regid;

                // Sends the registration ID to the server.
                sendRegistrationIdToBackend();

                // Persist the regID - no need to register again.
                NotificationHelper.storeRegistrationId(getApplicationContext(), regid);
            } catch (IOException ex) {
                // On IOException nothing is stored or sent; the message is only returned.
                msg = "Error :" + ex.getMessage();
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
        }
    }

    /**
     * Sends the token to the web service, then subscribes it to one issue: the local player issue
     * id when set, otherwise the notifications issue id.
     */
    public class registerInIpcTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                NotificationHelper.addNotificationWithToken(regid, DatasManager.getInstance(getActivity()).wsUrl);
                if (mPlayerIssueId != null) {
                    // A non-numeric issue id makes parseInt throw; the exception is caught below
                    // after the token itself has already been sent.
                    NotificationHelper.addNotificationForIssueId(regid, Integer.parseInt(mPlayerIssueId), DatasManager.getInstance(getActivity()).wsUrl);
                } else if (mNotificationsIssueId != null) {
                    NotificationHelper.addNotificationForIssueId(regid, Integer.parseInt(mNotificationsIssueId), DatasManager.getInstance(getActivity()).wsUrl);
                }
            } catch (Exception e) {
                Log.e("Standalone iPC", e.getMessage());
            }
            return null;
        }

        protected void onPostExecute(String msg) {
        }
    }

    /**
     * Runs one step of the update check for the current state; each step either advances directly
     * or starts an AsyncTask whose onPostExecute calls back here with its result in data.
     */
    public void executeNextState(Object data) {
        try {
            switch (mCurrentState) {
                case stateInit: {
                    Log.d("Standalone iPC", "Checking");
                    // When offline the state stays stateInit, so the check is tried again on the
                    // next focus gain.
                    if (Helper.isOnline()) {
                        // We check for update.
                        mCurrentState = mState.stateDownloadingConfig;
                        // Kept in currentTask so onDestroy can cancel it.
                        currentTask = new DownloadConfigTask().execute();
                    }
                    break;
                }
                case stateDownloadingConfig: {
                    // After download, we read the configuration file
                    mCurrentState = mState.stateReadingConfig;
                    // Reading is synchronous, so the method recurses at once into
                    // stateReadingConfig.
                    DatasManager.getInstance(this).readConfigurationFile();
                    executeNextState(null);
                    break;
                }
                case stateReadingConfig: {
                    // After update of configuration file, we check if the main url has changed
                    String lastUrl = Helper.readStringSettings("LastMainUrl");
                    String rootUrl = DatasManager.getInstance(this).getRootPackageUrl();

                    // If main url has changed, we restart the app.
                    if (lastUrl == null || !lastUrl.equalsIgnoreCase(rootUrl)) {
                        Log.d("Standalone iPC", "Main URL '" + lastUrl + "' has changed for '" + rootUrl + "'. Update required, restarting the app");
                        this.displayMainActivity();
                        break;
                    }

                    // If main url is a 'mobile' package, we check if the package is up-to-date,
                    // and update if necessary.
                    mCurrentState = mState.stateCheckingUrlType;
                    // The root URL is passed to CheckUrlTask, whose result arrives here as data in
                    // stateCheckingUrlType.
                    currentTask = new CheckUrlTask().execute(rootUrl);
                    break;

                }
                case stateCheckingUrlType: {
                    // data is the table from CheckUrlTask, read through the "urlType" and "url"
                    // keys; a null table or a missing urlType throws when switched on and ends in
                    // the catch below.
                    Hashtable<String, String> result = (Hashtable<String, String>) data;
                    String urlType = result.get("urlType");
                    String url = result.get("url");
                    // Type "1" maps to 0, "2" to 1 and "3" to 2; for example "2" gives action 1
                    // and a validity check on the returned url, while "3" ends the chain back in
                    // stateInit.
                    int action = 2;
                    switch (urlType) {
                        case "1": // App-iPC URL
                            action = 0;
                            break;
                        case "2": // Web page with "mobile version" meta-tag
                            action = 1;
                            break;
                        case "3": // Standard url
                            action = 2;
                            break;
                        default:
                            // Unknown url type
                            action = -1;
                    }
                    switch (action) {
                        case 0:
                        case 1: // Targeted url contains a package url, or Mobile version of webpage, so we check for update
                            mCurrentState = mState.stateCheckingPackageValidity;
                            currentTask = new CheckValidityTask().execute(url);
                            break;
                        case 2: // Targeted url is a "standard" url (=web page without specific tags)
                            // Nothing to update.
                            Log.d("Standalone iPC", "URL is a standard url, nothing to update.");
                            mCurrentState = mState.stateInit;
                            break;
                    }
                    break;
                }
                case stateCheckingPackageValidity: {
                    // A null result throws on unboxing and ends in the catch below, which resets
                    // to stateInit.
                    Boolean isPackageValid = (Boolean)data;
                    // An outdated package restarts the app through MainActivity; a valid one ends
                    // the chain back in stateInit.
                    if (!isPackageValid) {
                        Log.d("Standalone iPC", "Main package is not up-to-date. Update required, restarting the app");
                        // Our main package is not up-to-date, we restart the app to update it.
                        this.displayMainActivity();
                        break;
                    }
                    mCurrentState = mState.stateInit;
                    break;
                }
                case stateGeneralError: {
                    // Only resets, so the next focus gain starts a fresh check.
                    mCurrentState = mState.stateInit;
                    break;
                }
            }
        } catch (Exception ex) {
            Log.d("Standalone iPC", "Main task error: " + ex.getMessage());
            // Any failure returns the machine to stateInit, so it can be started again on the next
            // focus gain.
            mCurrentState = mState.stateInit;
        }
    }

    public class DownloadConfigTask extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
             // The download result is not examined; the task always reports 0 and the chain moves
             // on to reading the configuration.
             DatasManager.getInstance(PlayerActivity.getActivity()).downloadConfigurationFile();

            return 0;
        }

        public void onProgressUpdate(Integer... args) {}

        @Override
        protected void onPostExecute(Integer result) {
            // onPostExecute runs on the UI thread and is skipped for a cancelled task, so the
            // state only changes on the main thread.
            executeNextState(null);
        }
    }

    public class CheckUrlTask extends AsyncTask<String, Integer, Hashtable<String, String>> {
        @Override
        protected Hashtable<String, String> doInBackground(String... params) {
            // params[0] is the root package URL given by executeNextState.
            return DatasManager.getInstance(PlayerActivity.getActivity()).checkUrlType(params[0]);
        }

        public void onProgressUpdate(Integer... args) {}

        @Override
        protected void onPostExecute(Hashtable<String, String> result) {
            executeNextState(result);
        }
    }

    public class CheckValidityTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // params[0] is the url taken from the CheckUrlTask result.
            return DatasManager.getInstance(PlayerActivity.getActivity()).checkIfPackageIsUpToDate(params[0]);
        }

        public void onProgressUpdate(Integer... args) {}

        @Override
        protected void onPostExecute(Boolean result) {
            // The Boolean goes back as data to the stateCheckingPackageValidity step.
            executeNextState(result);
        }
    }
}
