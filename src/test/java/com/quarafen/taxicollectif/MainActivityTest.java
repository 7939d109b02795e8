/*
 * Starts the app through MainActivity against the stub server, for each kind of root address set
 * in the served configuration and for the failing cases. The expected issue ids follow
 * DatasManager's rule: a package whose file name is all digits is named by those digits. The last
 * test calls downloadPackageWithUrl directly, with a task that reports itself as cancelled.
 */
package com.quarafen.taxicollectif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.quarafen.taxicollectif.Helpers.Helper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class MainActivityTest extends AppTestCase {

    @Test
    public void packageRootIsDownloadedUnpackedAndOpened() throws Exception {
        PlayerActivity player = startApp();
        // "packages/1024.zip", the default root, loses its folder and extension, and the "1024"
        // left is all digits, so it becomes the issue id.
        assertEquals("1024", player.getIntent().getStringExtra("issueId"));
        File index = new File(DatasManager.getDocumentFolder(), "1024/index.html");
        assertTrue(index.isFile());
        assertEquals("file:///" + index.getAbsolutePath(), lastUrl(PlayerActivity.mWebView));
        // The root address is recorded before its type is checked, so it is kept even when the
        // check then fails.
        assertEquals(SERVER + "packages/1024.zip", Helper.readStringSettings("LastMainUrl"));
    }

    @Test
    public void pageNamingItsMobilePackageOpensThatPackage() throws Exception {
        configure("ROOT_URL", SERVER + "mobile.html");
        PlayerActivity player = startApp();
        assertEquals("2048", player.getIntent().getStringExtra("issueId"));
    }

    @Test
    public void standardPageIsOpenedByItsAddress() throws Exception {
        configure("ROOT_URL", SERVER + "page.html");
        PlayerActivity player = startApp();
        assertEquals(SERVER + "page.html", player.getIntent().getStringExtra("issueUrl"));
        assertEquals(SERVER + "page.html", lastUrl(PlayerActivity.mWebView));
    }

    @Test
    public void unreachableServerOrRootShowsTheError() throws Exception {
        // The server answers no page at this address, so checkUrlType returns null and the empty
        // type leads to showError.
        configure("ROOT_URL", SERVER + "missing.html");
        MainActivity main = (MainActivity) host.start(MainActivity.class, null);
        TextView status = main.findViewById(R.id.statusLabel);
        String error = main.getString(R.string.MAIN_ERROR);
        assertTrue(host.runUntil(() -> status.getText().toString().equals(error)));

        // With the server stopped, the configuration download fails, and the task stops before
        // reading the configuration kept from the first start.
        server.stop();
        MainActivity secondStart = (MainActivity) host.start(MainActivity.class, null);
        TextView secondStatus = secondStart.findViewById(R.id.statusLabel);
        assertTrue(host.runUntil(() -> secondStatus.getText().toString().equals(error)));
        assertEquals(View.INVISIBLE, secondStart.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void cancelledPackageDownloadStopsAndUnpacksNothing() {
        Helper.setContext(RuntimeEnvironment.getApplication());
        IAsyncTaskWithProgress cancelledTask = new IAsyncTaskWithProgress() {
            public void onProgressUpdate(Integer... values) {}
            public boolean isCancelled() { return true; }
        };
        // read checks the task after its first block, so download returns null and
        // downloadPackageWithUrl stops before deleting or unpacking anything.
        assertNull(DatasManager.getInstance(RuntimeEnvironment.getApplication()).downloadPackageWithUrl(SERVER + "packages/1024.zip", cancelledTask));
        assertFalse(new File(DatasManager.getDocumentFolder(), "1024").exists());
    }
}
