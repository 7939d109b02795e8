package com.quarafen.taxicollectif;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarafen.taxicollectif.Helpers.Helper;

import java.util.Hashtable;

/**
 * Start of the app: downloads and reads the configuration, then downloads the root content
 * when it is an iPC package, and opens it in a new player.
 */
public class MainActivity extends Activity {
    // Async task running now
    public AsyncTask currentTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Helper.setContext(this);

        // Initializes the loading image and start rotation
        ImageView favicon = (ImageView) findViewById(R.id.loadingImage);
        favicon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.loading_rotation));

        // The player is started anew: its WebView is created again
        PlayerActivity.mWebView = null;
        updateProgress(-1);
        updateStatusLabel(getResources().getString(R.string.MAIN_CONFIG_DOWNLOAD));
        currentTask = new DownloadConfigTask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If we have pending tasks, we have to cancel them.
        if (currentTask != null) currentTask.cancel(true);
    }

    protected void updateStatusLabel(String message) {
        ((TextView) findViewById(R.id.statusLabel)).setText(message);
    }

    protected void updateProgress(int percentCompleted) {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setIndeterminate(percentCompleted < 0);
        progressBar.setProgress(percentCompleted);
    }

    protected void showError() {
        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
        updateStatusLabel(getResources().getString(R.string.MAIN_ERROR));
    }

    /// Opens the player on the content given by the extra ("issueUrl" or "issueId").
    protected void openPlayer(String extraName, String extraValue) {
        Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
        intent.putExtra(extraName, extraValue);
        startActivity(intent);
        finish();
    }

    /**
     * Downloads and reads the configuration, records its root address, and checks its type.
     */
    public class DownloadConfigTask extends AsyncTask<Void, Integer, Hashtable<String, String>> {
        @Override
        protected Hashtable<String, String> doInBackground(Void... params) {
            DatasManager datasManager = DatasManager.getInstance(MainActivity.this);
            if (!datasManager.downloadConfigurationFile() || !datasManager.readConfigurationFile()) {
                return null;
            }
            String rootUrl = datasManager.getRootPackageUrl();
            Helper.writeStringSettings("LastMainUrl", rootUrl);
            return datasManager.checkUrlType(rootUrl);
        }

        @Override
        protected void onPostExecute(Hashtable<String, String> result) {
            String urlType = (result != null) ? result.get("urlType") : "";
            if (urlType.equals("1") || urlType.equals("2")) {
                // The root address is a package, or a page naming its mobile version's package
                updateStatusLabel(getResources().getString(R.string.MAIN_PACKAGE_DOWNLOAD));
                currentTask = new DownloadPackageTask().execute(result.get("url"));
            } else if (urlType.equals("3")) {
                openPlayer("issueUrl", result.get("url"));
            } else {
                showError();
            }
        }
    }

    public class DownloadPackageTask extends AsyncTask<String, Integer, Hashtable<String, String>> implements IAsyncTaskWithProgress {
        @Override
        protected Hashtable<String, String> doInBackground(String... url) {
            return DatasManager.getInstance(MainActivity.this).downloadPackageWithUrl(url[0], this);
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            updateProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Hashtable<String, String> result) {
            if (result == null) {
                showError();
            } else {
                openPlayer("issueId", result.get("issueId"));
            }
        }
    }
}
