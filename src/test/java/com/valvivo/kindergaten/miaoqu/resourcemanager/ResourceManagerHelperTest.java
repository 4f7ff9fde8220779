/*
 * Drives the resource pack flow under Robolectric against a signed-in StubServer, polling
 * ResourceManager.getResState() and then checking the version, the stored zip and the unpacked
 * index page. The second test raises the server's h5Version so that opening the pack menu starts a
 * download, then calls handleResource() again to act as the next start. The third makes the zip
 * request answer 500 and checks that the shipped pack stays in place. index() reads the unpacked
 * page, and openPackMenu() captures the url that the home menu passes to the started activity.
 */
package com.valvivo.kindergaten.miaoqu.resourcemanager;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.valvivo.kindergaten.MainActivity;
import com.valvivo.kindergaten.R;
import com.valvivo.start.SignedIn;
import com.valvivo.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResourceManagerHelperTest {
    /**
     * Assigned again before every test, so changes to its data or its raw handlers reach only the
     * running test.
     */
    private StubServer server;

    @Before
    public void signIn() throws Exception {
        server = SignedIn.begin(RuntimeEnvironment.getApplication());
    }

    private static String index() throws Exception {
        File f = new File(ResourceManager.DIR_RESOURCE_INDEX);
        // A missing index file gives an empty string, so the contains assertions fail cleanly
        // instead of throwing.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Taps the home menu whose url is the pack's relative index.html, and answers the page it opens. */
    private String openPackMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.home_Message_lv);
        // Only the header positions are scanned. Each header view is built and searched for
        // home_listtable_4, and headers without that menu are skipped by the null check.
        for (int i = 0; i < list.getHeaderViewsCount(); i++) {
            View menu = list.getAdapter().getView(i, null, list).findViewById(R.id.home_listtable_4);
            if (menu != null) {
                menu.performClick();
            }
        }
        // The click must have started an activity; the url extra of the first intent it started is
        // returned.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        return browser.getStringExtra("url");
    }

    @Test
    public void firstStartUnpacksTheShippedPack() throws Exception {
        assertTrue(SignedIn.waitUntil(() -> ResourceManager.getResState() == 2));
        assertTrue(index().contains("pack 0"));
    }

    @Test
    public void newerPackIsDownloadedAndUnpackedWhereTheMenuOpensIt() throws Exception {
        assertTrue(SignedIn.waitUntil(() -> ResourceManager.getResState() == 2));
        // The installed pack is version 0, as the failure test asserts, so announcing 2.0 makes
        // opening the menu fetch the newer pack.
        server.data.h5Version = 2.0f;
        String url = openPackMenu();
        assertTrue(SignedIn.waitUntil(() -> ResourceManager.getResState() == 1));
        assertEquals(2.0f, ResourceManager.getCurrentVersion(), 0);
        // The zip is kept under a name built from the version, here "CZPG" + "2.0" + ".zip".
        assertTrue(new File(ResourceManager.DIR_RESOURCEZIP + "CZPG2.0.zip").exists());

        new ResourceManagerHelper().handleResource(); // as the next start does
        assertTrue(SignedIn.waitUntil(() -> ResourceManager.getResState() == 2));
        assertTrue(index().contains("pack 2.0"));
        assertEquals("file:///" + Environment.getExternalStorageDirectory() + "/resource/index.html", url);
        // Both are <external storage>/resource/index.html; under Robolectric each test has its own
        // external storage, while ResourceManager keeps the one of the test that loaded it.
        assertTrue(ResourceManager.DIR_RESOURCE_INDEX.endsWith("/resource/index.html"));
    }

    @Test
    public void failedDownloadKeepsTheOldPack() throws Exception {
        assertTrue(SignedIn.waitUntil(() -> ResourceManager.getResState() == 2));
        server.data.h5Version = 3.0f;
        // From here on, every request for h5/czpg.zip gets a 500 with a short body, so the
        // download fails.
        server.raw("h5/czpg.zip", ex -> StubServer.send(ex, 500, "text/plain", "down".getBytes()));
        openPackMenu();
        assertTrue(SignedIn.waitUntil(() -> server.calls.contains("h5/czpg.zip")));
        // Once the request has been seen, the main looper is idled 20 times with 20 ms sleeps,
        // about 400 ms in all, so that failure handling posted to the main thread runs before the
        // state is checked.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Both the state and the version match what the first test sees after the shipped pack is
        // unpacked.
        assertEquals(2, ResourceManager.getResState());
        assertEquals(0f, ResourceManager.getCurrentVersion(), 0);
        assertTrue(index().contains("pack 0"));
    }
}
