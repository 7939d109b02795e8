package com.quarafen.taxicollectif;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quarafen.taxicollectif.Helpers.Helper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Keeps the configuration of the app and the iPC packages downloaded into the document folder.
 * The configuration is a JSON file, downloaded from the address set as R.string.CONFIG_URL.
 */
public class DatasManager {
    private static final String CONFIGURATION_FILE = "configuration.json";
    /// Setting holding the digest of the package downloaded from an address
    private static final String PACKAGE_DIGEST_SETTING = "PackageDigest:";
    /// Tag by which a web page names the package of its mobile version
    private static final Pattern MOBILE_PACKAGE_TAG = Pattern.compile("<meta\\s+name=\"ipc-mobile-package\"\\s+content=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);

    static DatasManager instance;
    private static String documentFolder;
    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public JSONObject configurationJson = new JSONObject();
    public String wsUrl;
    public String statsUrl;

    public static synchronized DatasManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatasManager(context);
        }
        return instance;
    }

    private DatasManager(Context context) {
        mContext = context.getApplicationContext();
        documentFolder = mContext.getFilesDir().getAbsolutePath();
        // The configuration downloaded last is used until a new one is read
        readConfigurationFile();
    }

    public static String getDocumentFolder() {
        return documentFolder;
    }

    public boolean downloadConfigurationFile() {
        try {
            byte[] configuration = download(mContext.getString(R.string.CONFIG_URL), null);
            FileOutputStream output = new FileOutputStream(new File(documentFolder, CONFIGURATION_FILE));
            output.write(configuration);
            output.close();
            return true;
        } catch (IOException e) {
            Log.d("Standalone iPC", "Cannot download the configuration: " + e.getMessage());
            return false;
        }
    }

    public boolean readConfigurationFile() {
        File file = new File(documentFolder, CONFIGURATION_FILE);
        try {
            FileInputStream input = new FileInputStream(file);
            configurationJson = new JSONObject(new String(read(input, (int) file.length(), null), "UTF-8"));
            input.close();
            wsUrl = configurationJson.optString("WS_URL", null);
            statsUrl = configurationJson.optString("STATS_URL", null);
            return true;
        } catch (IOException | JSONException e) {
            Log.d("Standalone iPC", "Cannot read the configuration: " + e.getMessage());
            return false;
        }
    }

    public String getRootPackageUrl() {
        return configurationJson.optString("ROOT_URL", null);
    }

    public boolean areIframesAllowed() {
        return configurationJson.optBoolean("IFRAMES_ALLOWED", true);
    }

    /// Whether the content shows itself once loaded (through the "stopLoading" command)
    public boolean isLoadingAvailableFromContent() {
        return configurationJson.optBoolean("LOADING_AVAILABLE_FROM_CONTENT", false);
    }

    public String getNotificationsIssueId() {
        return configurationJson.optString("NOTIFICATIONS_ISSUE_ID", null);
    }

    /**
     * Checks the type of an address.
     *
     * @return  "urlType": "1" for an iPC package, "2" for a web page naming the package of its
     *          mobile version, "3" for a standard page; "url": the package's address for "1" and "2",
     *          else the address itself. Null when the address cannot be reached.
     */
    public Hashtable<String, String> checkUrlType(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStream input = connection.getInputStream();
                Hashtable<String, String> result = new Hashtable<String, String>();
                result.put("url", url);
                String contentType = connection.getContentType();
                if (contentType != null && contentType.contains("zip")) {
                    result.put("urlType", "1");
                    return result;
                }
                Matcher mobilePackage = MOBILE_PACKAGE_TAG.matcher(new String(read(input, connection.getContentLength(), null), "UTF-8"));
                if (mobilePackage.find()) {
                    result.put("urlType", "2");
                    result.put("url", new URL(new URL(url), mobilePackage.group(1)).toString());
                } else {
                    result.put("urlType", "3");
                }
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.d("Standalone iPC", "Cannot check the URL '" + url + "': " + e.getMessage());
            return null;
        }
    }

    /**
     * Downloads a package and unpacks it into the document folder, in the folder of its issue.
     *
     * @return  "issueId": the issue, named by the package's file name (else by its address);
     *          null when the download failed or was cancelled.
     */
    public Hashtable<String, String> downloadPackageWithUrl(String url, IAsyncTaskWithProgress task) {
        try {
            byte[] data = download(url, task);
            if (data == null) {
                return null;
            }
            String fileName = new URL(url).getPath().replaceAll(".*/", "").replaceAll("\\..*", "");
            String issueId = fileName.matches("\\d+") ? fileName : String.valueOf(url.hashCode() & 0x7fffffff);
            File issueFolder = new File(documentFolder, issueId);
            delete(issueFolder);
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File file = new File(issueFolder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                FileOutputStream output = new FileOutputStream(file);
                output.write(read(zip, -1, null));
                output.close();
            }
            zip.close();
            Helper.writeStringSettings(PACKAGE_DIGEST_SETTING + url, digest(data));
            Hashtable<String, String> result = new Hashtable<String, String>();
            result.put("issueId", issueId);
            return result;
        } catch (IOException e) {
            Log.d("Standalone iPC", "Cannot download the package '" + url + "': " + e.getMessage());
            return null;
        }
    }

    /// Whether the package served at this address is the one downloaded last from it.
    public boolean checkIfPackageIsUpToDate(String url) {
        try {
            return digest(download(url, null)).equals(Helper.readStringSettings(PACKAGE_DIGEST_SETTING + url));
        } catch (IOException e) {
            // The package cannot be checked now: the one we have is kept.
            Log.d("Standalone iPC", "Cannot check the package '" + url + "': " + e.getMessage());
            return true;
        }
    }

    private byte[] download(String url, IAsyncTaskWithProgress task) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return read(connection.getInputStream(), connection.getContentLength(), task);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads a stream to its end, telling the task the percentage read (when the length is known).
     *
     * @return  the bytes read, or null when the task was cancelled
     */
    private byte[] read(InputStream input, int length, final IAsyncTaskWithProgress task) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int lastPercent = -1;
        for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
            if (task != null && task.isCancelled()) {
                return null;
            }
            output.write(buffer, 0, count);
            final int percent = length > 0 ? (int) (100L * output.size() / length) : -1;
            if (task != null && percent != lastPercent) {
                lastPercent = percent;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        task.onProgressUpdate(percent);
                    }
                });
            }
        }
        return output.toByteArray();
    }

    private static String digest(byte[] data) {
        try {
            return new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
