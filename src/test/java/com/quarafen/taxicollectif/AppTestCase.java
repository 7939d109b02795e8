package com.quarafen.taxicollectif;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidhost.Host;
import ipcstub.IpcServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Starts the app as it runs: the iPC stub server on a copy of the sample content, and the host.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    static final String SERVER = "http://localhost:" + IpcServer.PORT + "/";
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();
    protected File content;
    protected IpcServer server;
    protected final Host host = new Host();

    @Before
    public void startServer() throws IOException {
        content = temporaryFolder.newFolder("content");
        Path sample = new File("stubs/content").toPath();
        try (Stream<Path> paths = Files.walk(sample)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, content.toPath().resolve(sample.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        server = new IpcServer(content, IpcServer.PORT);
        // A new app: its singletons and static WebViews go with the former one
        DatasManager.instance = null;
        BlankActivity.mWebView = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /// Sets a value of the served configuration.
    protected void configure(String key, Object value) throws Exception {
        File file = new File(content, "configuration.json");
        JSONObject configuration = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Files.write(file.toPath(), configuration.put(key, value).toString().getBytes(StandardCharsets.UTF_8));
    }

    protected void write(String path, String text) throws IOException {
        Files.write(new File(content, path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /// Starts the app from MainActivity and waits for the player.
    protected PlayerActivity startApp() throws InterruptedException {
        host.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(host.runUntil(() -> host.top() instanceof PlayerActivity));
        return (PlayerActivity) host.top();
    }

    /// Runs a turn of the host, and gives the intent that the app started last.
    protected Intent lastStarted() {
        host.step();
        return host.started.get(host.started.size() - 1);
    }

    /// Asks the WebView's client, as the WebView does, whether the app takes this link.
    protected static boolean follow(WebView webView, String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    protected static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }
}
