/*
 * Robolectric tests for VideoDownLoadActivity and DownLoadService, run against the stub server.
 * Before each test, the stub is signed in, serves a 200 KiB random video as "v1.mp4", and has the
 * app's started services created. Screens are opened with the URL and name extras; finished files
 * are expected under FileHelper's default path, named "(name)name". The tests cover a complete
 * download and opening it, one row per URL, pausing and resuming with a Range request across a
 * service restart, deleting, and a URL the stub does not have.
 */
package com.valvivo.kindergaten.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.download.bean.TaskInfo;
import com.valvivo.kindergaten.download.dbcontrol.FileHelper;
import com.valvivo.kindergaten.download.task.DownLoadService;
import com.valvivo.kindergaten.download.ui.VideoDownLoadActivity;
import com.valvivo.start.SignedIn;
import com.valvivo.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoDownLoadActivityTest {
    private StubServer server;
    /**
     * 204800 bytes, filled from seed 7, and compared byte for byte with what lands on disk.
     */
    private final byte[] video = new byte[200 * 1024];

    @Before
    public void signIn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        server = SignedIn.begin(app);
        new Random(7).nextBytes(video);
        server.files.put("v1.mp4", video);
        SignedIn.startServices((android.app.Application) app); // the host creates what the start asked for
    }

    private VideoDownLoadActivity open(String url, String name) {
        // Null extras open the list without adding a task, which the restart case uses.
        return Robolectric.buildActivity(VideoDownLoadActivity.class,
                new Intent().putExtra("videoDownUrl", url).putExtra("videoDownname", name)).setup().get();
    }

    private static TaskInfo row(ListView list, int i) {
        // Positions map straight to tasks, with no header offset.
        return (TaskInfo) list.getAdapter().getItem(i);
    }

    private File downloaded(String name) {
        // For "v1.mp4" this is the default path plus "/(v1.mp4)v1.mp4".
        return new File(FileHelper.getFileDefaultPath() + "/(" + name + ")" + name);
    }

    @Test
    public void addedVideoDownloadsOnceAndOpens() throws Exception {
        VideoDownLoadActivity a = open(server.url() + "files/v1.mp4", "v1.mp4");
        ListView list = (ListView) a.findViewById(R.id.listView);
        // The wait ends only when there is exactly one row and that row has reached 100 percent.
        assertTrue(SignedIn.waitUntil(() -> list.getCount() == 1 && row(list, 0).getProgress() == 100));
        assertArrayEquals(video, Files.readAllBytes(downloaded("v1.mp4").toPath()));
        assertTrue(FileHelper.getFileDefaultPath().endsWith("/yey/timetree1001/video"));
        View view = list.getAdapter().getView(0, null, list);
        // A finished row's size label shows the downloaded text in place of a size.
        assertEquals("已下载", ((TextView) view.findViewById(R.id.file_size)).getText().toString());

        view.findViewById(R.id.ll_download).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(downloaded("v1.mp4").getPath(), play.getData().getPath());

        VideoDownLoadActivity again = open(server.url() + "files/v1.mp4", "v1.mp4");
        // Opening the same URL again must not add a second row.
        assertEquals(1, ((ListView) again.findViewById(R.id.listView)).getCount());
    }

    @Test
    public void pausedTaskResumesWithRangeAndSurvivesARestart() throws Exception {
        // With server.throttle at 8192, progress passes 10 while the file is still partial, so
        // unchecking the box pauses the download partway through.
        server.throttle = 8 * 1024;
        VideoDownLoadActivity a = open(server.url() + "files/v1.mp4", "v1.mp4");
        ListView list = (ListView) a.findViewById(R.id.listView);
        assertTrue(SignedIn.waitUntil(() -> list.getCount() == 1 && row(list, 0).getProgress() > 10));
        CheckBox box = (CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox);
        box.setChecked(false);
        // The sleep lets the download thread stop; idling then applies its last posted update
        // before the kept size is read.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        long kept = row(list, 0).getDownFileSize();
        // The saved size must be strictly between zero and the full length.
        assertTrue(kept > 0 && kept < video.length);

        Robolectric.buildService(DownLoadService.class).create(); // a restarted app
        // The fresh service must restore the paused task from stored state, with its partial size.
        VideoDownLoadActivity restarted = open(null, null);
        ListView list2 = (ListView) restarted.findViewById(R.id.listView);
        assertEquals(1, list2.getCount());
        assertTrue(row(list2, 0).getDownFileSize() > 0);
        server.throttle = 0;
        ((CheckBox) list2.getAdapter().getView(0, null, list2).findViewById(R.id.checkbox)).setChecked(true);
        assertTrue(SignedIn.waitUntil(() -> downloaded("v1.mp4").exists()));
        // Resuming must ask the stub for a byte range instead of starting from zero; the stub
        // records the header in its call log.
        assertTrue(server.calls.stream().anyMatch(c -> c.startsWith("files/v1.mp4 Range=bytes=")));
        // Equal bytes show that the resumed part was appended at the right offset.
        assertArrayEquals(video, Files.readAllBytes(downloaded("v1.mp4").toPath()));
    }

    @Test
    public void deleteRemovesTheFileAndTheTask() throws Exception {
        VideoDownLoadActivity a = open(server.url() + "files/v1.mp4", "v1.mp4");
        ListView list = (ListView) a.findViewById(R.id.listView);
        assertTrue(SignedIn.waitUntil(() -> downloaded("v1.mp4").exists() && row(list, 0).getProgress() == 100));
        list.getAdapter().getView(0, null, list).findViewById(R.id.rl_downvideo_delete).performClick();
        // Confirming the delete must empty the list, remove the file and drop the task from the
        // manager.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(downloaded("v1.mp4").exists());
        assertEquals(0, DownLoadService.getDownLoadManager().getAllTask().size());
    }

    @Test
    public void badUrlEndsInAnError() throws Exception {
        VideoDownLoadActivity a = open(server.url() + "files/missing.mp4", "missing.mp4");
        ListView list = (ListView) a.findViewById(R.id.listView);
        // The wait ends when the row stops downloading; after a failure its box is unchecked and
        // its size label hidden.
        assertTrue(SignedIn.waitUntil(() -> list.getCount() == 1 && !row(list, 0).isOnDownloading()));
        View view = list.getAdapter().getView(0, null, list);
        assertFalse(((CheckBox) view.findViewById(R.id.checkbox)).isChecked());
        assertEquals(View.GONE, view.findViewById(R.id.file_size).getVisibility());
    }
}
