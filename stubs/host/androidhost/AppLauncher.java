package androidhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.quarafen.taxicollectif.MainActivity;
import com.quarafen.taxicollectif.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * Launcher, not a test: starts the app from MainActivity under Robolectric (the host here) as
 * Android would, lets it run for launch.seconds (15 by default), and prints each screen that it
 * reaches. As a WebView would, it tells the page's client when a page has finished loading.
 * stubs/start runs it after starting the iPC stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private final Map<WebView, String> loadedPages = new HashMap<>();

    @Test
    public void launch() throws InterruptedException {
        Host host = new Host();
        host.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("launch.seconds", 15);
        String lastScreen = "";
        while (System.currentTimeMillis() < end) {
            String screen = describe(host.top());
            if (!screen.equals(lastScreen)) {
                System.out.println("Screen: " + screen);
                lastScreen = screen;
            }
            Thread.sleep(50);
            host.step();
        }
    }

    private String describe(Activity activity) {
        if (activity == null) {
            return "(the app has left)";
        }
        String screen = activity.getClass().getSimpleName();
        TextView statusLabel = activity.findViewById(R.id.statusLabel);
        if (statusLabel != null && statusLabel.getVisibility() == View.VISIBLE) {
            screen += " | status: " + statusLabel.getText();
        }
        ViewGroup placeholder = activity.findViewById(R.id.webViewPlaceholder);
        if (placeholder != null && placeholder.getChildAt(0) instanceof WebView) {
            WebView webView = (WebView) placeholder.getChildAt(0);
            loadPage(webView);
            screen += " | WebView " + (webView.getVisibility() == View.VISIBLE ? "shown" : "hidden") + ": " + loadedPages.get(webView);
        }
        return screen;
    }

    /// As a WebView does, tells its client when a new page (not a script) has loaded.
    private void loadPage(WebView webView) {
        String url = shadowOf(webView).getLastLoadedUrl();
        if (url != null && !url.startsWith("javascript:") && !url.equals(loadedPages.get(webView))) {
            loadedPages.put(webView, url);
            shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
            shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        }
    }
}
