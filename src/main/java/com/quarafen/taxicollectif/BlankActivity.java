/*
 * Shows a web address in a WebView after first working out what kind of address it is. onCreate
 * creates the static WebView and starts executeNextState, a state machine driven by two
 * AsyncTasks. CheckUrlTask asks DatasManager for the URL type. Then either DownloadPackageTask
 * fetches a package whose local index.html is opened, or the returned URL is loaded directly
 * through navigateTo. Each task's onPostExecute feeds its result hashtable back into
 * executeNextState, so mCurrentState is always advanced before a task starts. LinkWebViewClient
 * intercepts links for page commands, PDFs, dialer and mail, and picks the layout for package or
 * pattern-matched content.
 */
package com.quarafen.taxicollectif;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Hashtable;

public class BlankActivity extends Activity
{
    // UI
    protected FrameLayout		webViewPlaceholder;
    protected RelativeLayout    mNavigationBar;
    protected RelativeLayout    mContentView;
    protected Button			mCloseButton;
    protected Button			mCloseAloneButton;
    protected Button			mBackButton;	
    protected Button			mForwardButton;
	
    // WebView
	protected static WebView	mWebView;
    protected WebSettings		mWebSettings;
    protected IpcWebChromeClient mWebChromeClient;
	protected LinkWebViewClient mWebViewClient;
	/**
	 * Static, so every BlankActivity shares it; onCreate sets it before any task runs, and both
	 * tasks read it back through getActivity() as the context for DatasManager.getInstance.
	 */
	protected static BlankActivity activity;
	/**
	 * Step that executeNextState handles on its next call; each branch sets it to the following
	 * step before starting a task or navigating.
	 */
	protected mState mCurrentState;
    /**
     * Comes from the "targetUrl" extra; CheckUrlTask reads it in the background, and catchGoto
     * replaces it when an "httpf" link is reloaded in place.
     */
    public String blankUrlTarget;
    /**
     * Starts false in onCreate and is only ever set to true, in onPageStarted; with
     * mIsLocalPackage it chooses the layout in onPageFinished and how catchGoto treats "httpf"
     * links.
     */
    protected Boolean mIsIpcContent;
    /**
     * True while a downloaded package is shown; reset to false when the URL is a plain page or the
     * download gives no issueId.
     */
    protected Boolean mIsLocalPackage;

    /**
     * Static and taken from the "fullscreenMode" extra, then toggled by js2objc commands; the
     * close listener reads it to decide between leaving the page's fullscreen and finishing the
     * activity.
     */
    protected static Boolean mIpcFullscreenMode;
    public static BlankActivity getActivity()
    {
        return activity;
    }

    /**
     * The argument is cast, so passing an Activity that is not a BlankActivity throws
     * ClassCastException.
     */
    public static void setActivity(Activity activity)
    {
        BlankActivity.activity = (BlankActivity)activity;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
        // Must run before executeNextState, because the background tasks look the activity up
        // through getActivity().
        setActivity(this);
	    setContentView(R.layout.activity_blank);
    
        // Start immediately the loading animation (rotation)
        ImageView favicon = (ImageView)findViewById(R.id.loadingImage);       
        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.loading_rotation);
        favicon.startAnimation(rotation);

	    mIsIpcContent = false;
		
		webViewPlaceholder = (FrameLayout)findViewById(R.id.webViewPlaceholder);
		mNavigationBar = (RelativeLayout)findViewById(R.id.navigationBar);
		mContentView = (RelativeLayout)findViewById(R.id.contentView);
		mCloseButton = (Button)findViewById(R.id.closeButton);
		mCloseAloneButton = (Button)findViewById(R.id.buttonCloseAlone);
		mBackButton	= (Button)findViewById(R.id.backButton);
		mForwardButton	= (Button)findViewById(R.id.forwardButton);
		
		// Shared by both close buttons. In fullscreen mode it only asks the page's ipc_player to
		// leave fullscreen, if that function exists. Otherwise it clears the static WebView so the
		// next BlankActivity builds a new one, then finishes.
		View.OnClickListener closeListener = new View.OnClickListener( )
		{
		    public void onClick(View v)
		    {
                if (mIpcFullscreenMode) {
                    mWebView.loadUrl("javascript:if (typeof window.ipc_player.closeFullscreenAction == 'function') window.ipc_player.closeFullscreenAction();");
                } else {
                    mWebView = null;
                    finish();
                }
		    }
		};
		mCloseButton.setOnClickListener(closeListener);
		mCloseAloneButton.setOnClickListener(closeListener);

		mBackButton.setOnClickListener(new View.OnClickListener() 
	    {
	        public void onClick(View v)
	        {
	        	mWebView.goBack();
	        }
	    });
		
		mForwardButton.setOnClickListener(new View.OnClickListener() 
	    {
	        public void onClick(View v)
	        {
	        	mWebView.goForward();
	        }
	    });

        // A new activity (not one recreated) shows its own address
        if (mWebView == null || savedInstanceState == null) {
            // Create the WebView
            mWebView = new WebView(this);
            // Stays hidden behind the loading screen until navigateTo makes it visible.
            mWebView.setVisibility(View.INVISIBLE);
            mWebView.clearCache(true);
            mWebView.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Grab the parameters given by the call
            Intent intent = getIntent();
            blankUrlTarget = intent.getStringExtra("targetUrl");
            mIpcFullscreenMode = intent.getBooleanExtra("fullscreenMode", false);

            // Start downloading the package
            mCurrentState = mState.stateInit;
            mIsLocalPackage = false;
            // stateInit ignores userData, so null is enough to start the chain.
            executeNextState(null);
        }
        // Just in case
        if (mWebView.getParent() != null) {
            ((FrameLayout)mWebView.getParent()).removeView(mWebView);
        }
        if ((mWebView != null) && (webViewPlaceholder != null)) {
		    webViewPlaceholder.addView(mWebView);
        }
    }
    
    /* Event triggered when back-pressed */
	@Override
	public void onBackPressed()
	{
        // Walks back through the WebView history first and leaves the activity only when there is
        // no earlier page.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Drops the keep-screen-on flag that stateInit adds, in case the chain never reached a
		// step that clears it.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Ensure any active task is cancelled
		if (currentTask != null) {
			// cancel(true) interrupts the background thread, and AsyncTask then skips
			// onPostExecute, so executeNextState is not called for a destroyed activity.
			currentTask.cancel(true);
		}
		// The WebView's clients and views are this activity's: a recreated one opens its address again.
		// A browser opened since has a WebView of its own, which stays.
		if (mWebView != null && mWebView.getContext() == this) {
			mWebView = null;
		}
	}
	
	/** SIMPLE UI UPDATE **/
	protected void updateStatusLabel(String message) {
		TextView statusLabel = (TextView)findViewById(R.id.statusLabel);
		if (statusLabel != null) {
			statusLabel.setText(message);
		}
	}
	/**
	 * A negative value switches the bar to indeterminate, as stateInit does with -1. Any other
	 * value is shown out of 100, so 45 fills 45% of the bar.
	 */
	protected void updateProgress(int percentCompleted) {
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
		if (progressBar != null) {
			if (percentCompleted < 0) {
				progressBar.setIndeterminate(true);
			} else {
				progressBar.setIndeterminate(false);
				progressBar.setMax(100);
				progressBar.setProgress(percentCompleted);
			}
		}
	}
	
	/**
	 * Each call installs new clients and re-applies every setting before loading. Calling it again
	 * for an in-place "httpf" reload therefore resets the page state the same way as the first
	 * load. It also hides the progress bar and status label.
	 */
	protected void navigateTo(String contentUrl) {
		mWebViewClient = new LinkWebViewClient();
        mWebView.clearCache(true);
	    mWebView.setWebViewClient(mWebViewClient);
	
	    // WebView configuration
	    mWebSettings = mWebView.getSettings();
	    mWebSettings.setSupportZoom(true);
	    mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setGeolocationEnabled(true);
        mWebSettings.setUseWideViewPort(true);

        // Allow file access from JS commands
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            // Lets a page opened from a file URL, such as a package's index.html, read other file
            // URLs, while cross-origin access from file URLs stays off.
            mWebSettings.setAllowFileAccessFromFileURLs(true);
            mWebSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        // Allow videos and audios to autoplay
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets media start without a tap from the user.
            mWebSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        // Set the WebChromeClient to receive console output from JS
        mWebChromeClient = new IpcWebChromeClient();
        mWebView.setWebChromeClient(mWebChromeClient);

        mWebView.setInitialScale(1);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setVisibility(View.VISIBLE);
	    mWebView.loadUrl(contentUrl);

	    // Hide progress bar etc
        final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        final TextView statusLabel = (TextView)findViewById(R.id.statusLabel);
        statusLabel.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Steps run in this order: stateInit, then stateCheckingUrlType, then either
	 * stateDownloadingPackage or stateLaunchingPackage. stateLaunchingPackage has no case in
	 * executeNextState, so once reached, further calls do nothing. stateGeneralError shows the
	 * error text and resets to stateInit.
	 */
	private enum mState {
		stateInit,
		stateCheckingUrlType,
	    stateDownloadingPackage,
	    stateLaunchingPackage,
	    stateGeneralError
	}
    /**
     * Last task started, kept so onDestroy can cancel it.
     */
    public AsyncTask currentTask;
    /**
     * Handles the result of the previous step, passed as userData, then moves to the next step. A
     * null or malformed result is caught below, for example a null hashtable makes retInfos.get
     * throw. The catch logs the error, shows the error text and resets to stateInit without
     * starting a new task.
     */
    public void executeNextState(Object userData)
    {
    	try	{
      	  	switch (mCurrentState) {
                case stateInit:
                    updateProgress(-1);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    updateStatusLabel(getResources().getString(R.string.MAIN_CONFIG_DOWNLOAD));
                    // Next state !
                    mCurrentState = mState.stateCheckingUrlType;
                    // doInBackground runs off the main thread, and onPostExecute later calls back
                    // here with the hashtable, already in stateCheckingUrlType.
                    currentTask = new CheckUrlTask().execute();
                    break;
				case stateCheckingUrlType:	{
					@SuppressWarnings("unchecked")
					final Hashtable<String, String> retInfos = (Hashtable<String, String>)userData;
		    		updateStatusLabel(getResources().getString(R.string.MAIN_PACKAGE_DOWNLOAD));
					final String urlType = retInfos.get("urlType");
					final String url = retInfos.get("url");
					
		    		final Integer intUrlType;
					// Maps the type codes "1", "2" and "3" to 0, 1 and 2; anything else becomes
					// -1. For example, "2" gives 1, which downloads a package. -1 falls to the
					// default branch and changes nothing, so the loading screen and keep-screen-on
					// flag stay.
					switch (urlType)
					{
						case "1":
							intUrlType = 0;
							break;
						case "2":
							intUrlType = 1;
							break;
						case "3":
							intUrlType = 2;
							break;
						default:
							intUrlType = -1;
					}
					
					switch (intUrlType)
					{
					    /* URL points to an IPC package: we need to download it */
						case 0:
						// Codes 0 and 1 take the same path: download the package and open its
						// local copy.
						case 1:
							mIsLocalPackage = true;
							/* URL points to an IPC package: we need to download it and then explore it */
							mCurrentState = mState.stateDownloadingPackage;
							currentTask = new DownloadPackageTask().execute(url);
							break;
							
						/* URL points to an VALID IPC page: go directly to this destination */
						case 2:
							mIsLocalPackage = false;
			        		mCurrentState = mState.stateLaunchingPackage;
			        		updateStatusLabel(getResources().getString(R.string.MAIN_PACKAGE_LAUNCH));
			        		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			        		// navigateTo works for all pages
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			        		// Loads the url returned by checkUrlType, which may differ from
			        		// blankUrlTarget.
			        		navigateTo(url);
							break;
			            default:
			                break;
					}
					
					
					
					break;
				}
		    	case stateDownloadingPackage: {
					@SuppressWarnings("unchecked")
					final Hashtable<String, String> retInfos = (Hashtable<String, String>)userData;
					// A null result is treated the same as a result with no issueId.
					final String issueId = (retInfos != null)?retInfos.get("issueId"):null;
					
					// Without an issueId the original blankUrlTarget is shown as an ordinary page
					// instead of a package.
					if (issueId == null)
					{
						mIsLocalPackage = false;

						Log.d("Standalone iPC", "Error downloading package, browsing URL \'" + blankUrlTarget + "\' instead");
						// Navigate to the URL
						mCurrentState = mState.stateLaunchingPackage;
		        		updateStatusLabel(getResources().getString(R.string.MAIN_PACKAGE_LAUNCH));
		        		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		        		navigateTo(blankUrlTarget);
		        		break;
					}
					
            		mCurrentState = mState.stateLaunchingPackage;
            		updateStatusLabel(getResources().getString(R.string.MAIN_PACKAGE_LAUNCH));
            		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            		
            		final DatasManager mainDatasManager = DatasManager.getInstance(this);
                    File startHtml = new File(mainDatasManager.getDocumentFolder() + File.separator + issueId + File.separator + "index.html");
            		navigateTo("file:///" + startHtml.getAbsolutePath());
            		break;
            	}
            	
            	// Shows the error text and rearms stateInit but starts nothing.
            	case stateGeneralError: {
            		updateStatusLabel(getResources().getString(R.string.MAIN_ERROR));
            		mCurrentState = mState.stateInit;
            		break;
            	}
            	default:
                    break;
      	  	}
      	}
      	catch (Exception ex) {
    		Log.d("Standalone iPC", "Main task error: " + ex.getMessage());
      		updateStatusLabel(getResources().getString(R.string.MAIN_ERROR));
    		mCurrentState = mState.stateInit;
      	}
    }
    
    /**
     * Passes itself to downloadPackageWithUrl as IAsyncTaskWithProgress, which gives that method
     * access to onProgressUpdate and isCancelled. Its hashtable result, expected to carry
     * "issueId", goes to stateDownloadingPackage.
     */
    public class DownloadPackageTask extends AsyncTask <String, Integer, Hashtable<String, String>> implements IAsyncTaskWithProgress  {
    	@Override
	    protected Hashtable<String, String> doInBackground(String... Url) {
  		  	final String issueBaseUrl = Url[0];
  		  	final DatasManager mainDatasManager = DatasManager.getInstance(BlankActivity.getActivity());
  		  	return mainDatasManager.downloadPackageWithUrl(issueBaseUrl, this);
	    }
	   	
		@Override
	   	public void onProgressUpdate(Integer... values) {
			final Integer percentCompleted = values[0];
			updateProgress(percentCompleted);
		}
		
		@Override
	   	protected void onPostExecute(Hashtable<String, String> result) {
			executeNextState(result);
		}
	}
    
    /**
     * Returns the hashtable whose "urlType" and "url" entries stateCheckingUrlType reads.
     */
    public class CheckUrlTask extends AsyncTask <Void, Integer, Hashtable<String, String>> implements IAsyncTaskWithProgress  {
		@Override
	    protected Hashtable<String, String> doInBackground(Void... whatever) {
  		  	final DatasManager mainDatasManager = DatasManager.getInstance(BlankActivity.getActivity());

            // Check the URl type (IPC package URL, IPC page URL, external URL)
  		  	return mainDatasManager.checkUrlType(blankUrlTarget);
	    }
	   	
		@Override
	   	public void onProgressUpdate(Integer... values) {
			final Integer percentCompleted = values[0];
			updateProgress(percentCompleted);
		}
		
		@Override
	   	protected void onPostExecute(Hashtable<String, String> result) {
			executeNextState(result);
		}
	};
    
	/** WEBVIEW CONTENT MANAGEMENT **/
	private class IpcWebChromeClient extends WebChromeClient
	{
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,  GeolocationPermissions.Callback callback)
		{
            // Grants geolocation to every origin that asks, without keeping the grant (retain is
            // false).
            callback.invoke(origin, true, false);
        }

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage)
		{
			// Returning true marks the message as handled, so the default console handling does
			// not run as well.
			Log.d("Standalone iPC", "JS>" + consoleMessage.message());
			return true;
		}

		@Override
		public void onCloseWindow(WebView window)
		{
		   // A page calling window.close() ends the whole activity.
		   finish();
		}
    }
	
	
	private class LinkWebViewClient extends WebViewClient
	{
		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Splits the configured IPC_URL_PATTERNS on ';' and tests blankUrlTarget, not the page
			// that is starting, against each pattern. The first match sets mIsIpcContent.
			final String[] ipcUrlPatterns = DatasManager.getInstance(BlankActivity.getActivity()).configurationJson.optString("IPC_URL_PATTERNS").split(";");
			for (String pattern : ipcUrlPatterns) {
				if (blankUrlTarget.contains(pattern)) {
					mIsIpcContent = true;
					break;
				}
			}
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning true stops the WebView from loading the URL itself.
            return catchGoto(url);
        }

		@Override
        public void onPageFinished(WebView view, String url)
        {
		    // For package or pattern-matched content, the navigation bar is hidden and the
		    // placeholder is stretched to all four parent edges. Only the lone close button is
		    // left on top. Other pages keep the navigation bar and its close button.
		    if (mIsIpcContent || mIsLocalPackage) {
		        mNavigationBar.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                webViewPlaceholder.setLayoutParams(params);
		        mCloseAloneButton.setVisibility(View.VISIBLE);
            } else {
		        mNavigationBar.setVisibility(View.VISIBLE);
		        mCloseAloneButton.setVisibility(View.INVISIBLE);
            }

            // The content area is revealed only after the first page finishes loading.
            mContentView.setVisibility(View.VISIBLE);
            
            // Runs after every page load. It first defines applyInitialParameters, which passes
            // the package name from PlayerActivity's activity and standalone mode 2 to the page.
            // It then defines checkInitialParameters, which retries every 100 ms until ipc_player
            // is set, and finally calls it. The three loadUrl calls must stay in this order so
            // both functions exist before the call.
            if (mWebView != null) {
            		/* Initialize IPC application */
            		String javascriptFunction = "function applyInitialParameters() {\n";
            		javascriptFunction += "\tipc_bundle_id = '" + PlayerActivity.getActivity().getPackageName() + "';\n";
            		javascriptFunction += "\tipc_standaloneAppMode = 2;\n";
            		// Do not display the fullscreen close button
            		javascriptFunction += "\tif (typeof setDisplayFullscreenCloseButton == 'function') setDisplayFullscreenCloseButton(false);\n";
					javascriptFunction += "}";
					String javascriptCheckFunction = "function checkInitialParameters() {\n";
							 javascriptCheckFunction += "\tif (ipc_player != null) {\n";
						 javascriptCheckFunction += "\t\tapplyInitialParameters();\n";
						 javascriptCheckFunction += "\t} else {\n";
						 javascriptCheckFunction += "\t\tsetTimeout(checkInitialParameters,100);\n";
						 javascriptCheckFunction += "\t}\n";
					 javascriptCheckFunction += "}";
					mWebView.loadUrl("javascript:" + javascriptFunction + ";");
					mWebView.loadUrl("javascript:" + javascriptCheckFunction + ";");
					mWebView.loadUrl("javascript:checkInitialParameters();");
					
					// Navigation buttons are hidden
					//---back button---
					mBackButton.setVisibility(View.INVISIBLE);
					
					//---forward button---
					mForwardButton.setVisibility(View.INVISIBLE);
            }
        }

		private boolean catchGoto(String theUrl)
		{
			if (theUrl.startsWith("js2objc"))
			{
				String decodeUrl = theUrl.replace("js2objc://", "");
				String[] urlArguments = decodeUrl.split("/");
				if (urlArguments.length > 0) {
					String commandName = urlArguments[0];
					Log.d("Standalone iPC", "Command " + commandName + " received from JS");
                    if (commandName != null && commandName.equalsIgnoreCase("openFullScreen")) {
                        mIpcFullscreenMode = true;
                    } else if (commandName != null && commandName.equalsIgnoreCase("closeFullScreen")) {
                        mIpcFullscreenMode = false;
                    }
                    return true;
				}
			}
			else
			{
				// A URL ending in "close?#_=_" clears the static WebView and closes the activity.
				if (theUrl.endsWith("close?#_=_")) 
				{
                    mWebView = null;
					finish();
					return true;
				} 
				else if (theUrl.endsWith(".pdf"))
				{
					// The PDF is handed to an external viewer after "httpf" is replaced by "http".
					// The link is consumed even when no viewer can take it.
					String modifiedUrlToOpen = theUrl.replace("httpf", "http");
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(modifiedUrlToOpen));
					try {
						startActivity(browserIntent);
					} catch (Exception ex) {
						Log.e("Standalone iPC", "No PDF viewer installed");
					}
					return true;
				}
                else if (!(mIsIpcContent || mIsLocalPackage) || !theUrl.contains("httpf"))
                {
                    // Reached when the content is not pattern-matched or packaged, or when the URL
                    // lacks "httpf". An "httpf" URL is reloaded here as "http", tel: opens the
                    // dialer and mailto: sends the address to a mail app. Any other URL returns
                    // false and loads normally.
                    if (theUrl.contains("httpf")) {
                        // Load in the same webview and change the URL bar
                        String url = theUrl.replace("httpf", "http");
                        blankUrlTarget = url;
                        navigateTo(blankUrlTarget);
                        return true;
                    } else if (theUrl.contains("tel:")) {
                        // Launch phone dialer
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(theUrl));
                        startActivity(intent);
                        return true;
                    } else if (theUrl.contains("mailto:")) {
                        try {
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{theUrl.replace("mailto:", "")});
                            startActivity(sendIntent);
                        } catch (Exception ex) {
                            Log.e("Standalone iPC", "No email client configured");
                        }
                        return true;
                    }
                } else {
                    String url = theUrl.replace("httpf", "http");
                    Log.d("Standalone iPC", "Go to URL: " + url);
                    openBlank(url);
                }
			}		
			return false;
		}
	}

    /**
     * The new activity starts with a null savedInstanceState, so its onCreate creates a new static
     * WebView and resets the shared fullscreen mode to false. The two overridePendingTransition(0,
     * 0) calls suppress the transition animation.
     */
    public void openBlank(String targetUrl) {
        overridePendingTransition(0, 0);
        Intent i = new Intent(getApplicationContext(), BlankActivity.class);
        i.putExtra("targetUrl", targetUrl);
        i.putExtra("fullscreenMode", false);
        startActivity(i);
        overridePendingTransition(0, 0);
    }
}
