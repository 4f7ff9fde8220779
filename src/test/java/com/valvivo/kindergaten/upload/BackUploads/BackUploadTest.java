/*
 * Tests the BackUploadManager queue of background tasks end to end against a signed-in StubServer.
 * Tasks are added with addImagesTask or addVideoTask; their files go to the server (images through
 * "upyun/" calls, video after a "qiniu/token" call), then the params are posted to server.url() +
 * "backupload/post", where server.data.backPosts records them. The tests observe progress through
 * server.calls, through the persisted tasks returned by loadTask(), and through
 * MyBackUploadActivity's list, whose rows are tapped to pause or resume and whose delete button
 * clears tasks. signIn registers ample free storage and starts MainActivity before taking the
 * manager singleton.
 */
package com.valvivo.kindergaten.upload.BackUploads;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.valvivo.kindergaten.MainActivity;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.upload.BackUploads.Activity.MyBackUploadActivity;
import com.valvivo.kindergaten.upload.BackUploads.Model.BackUploadFile;
import com.valvivo.kindergaten.upload.BackUploads.Model.BackUploadManager;
import com.valvivo.kindergaten.upload.BackUploads.Model.BackUploadTask;
import com.valvivo.start.SignedIn;
import com.valvivo.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackUploadTest {
    private StubServer server;
    private Application app;
    /**
     * Taken only after MainActivity has been set up, which the setup's own comment says configures
     * the manager.
     */
    private BackUploadManager manager;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = SignedIn.begin(app);
        // Registers 100000 blocks with 90000 free and 90000 available, so adding a task finds
        // room; the storage test replaces this with 100, 0 and 0.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
        Robolectric.buildActivity(MainActivity.class).setup(); // the start configures the manager
        manager = BackUploadManager.getInstance();
    }

    private String image(String name, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(app.getExternalCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // JPEG at quality 90, which the NATIVE graphics mode turns into real image bytes.
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getPath();
    }

    private static HashMap<String, String> params() {
        HashMap<String, String> p = new HashMap<>();
        // "cid" comes back unchanged in the recorded post, as the first test asserts.
        p.put("cid", "11");
        p.put("description", "春游照片");
        p.put("imgs", ""); // the image tasks' media param: the upload fills in the urls
        return p;
    }

    /** The task as its file holds it now, or null. */
    private boolean first(java.util.function.Predicate<BackUploadTask> test) {
        // Reads the persisted tasks afresh on each call, so a polling lambda sees the latest
        // state. It gives false while there are no tasks, and otherwise applies the test to the
        // first task.
        List<BackUploadTask> list = tasks();
        return !list.isEmpty() && test.test(list.get(0));
    }

    private List<BackUploadTask> tasks() {
        List<BackUploadTask> list = manager.loadTask();
        // loadTask may return null, which is turned into an empty list.
        return list == null ? new ArrayList<>() : list;
    }

    @Test
    public void imageTaskUploadsThenPostsAndTheScreenListsIt() throws Exception {
        ArrayList<String> images = new ArrayList<>(List.of(image("a.jpg", Color.RED), image("b.jpg", Color.GREEN)));
        assertTrue(manager.addImagesTask(app, "class11", images, params(), server.url() + "backupload/post", "imgs",
                null, null, true));
        assertTrue(SignedIn.waitUntil(() -> server.data.backPosts.size() == 1));
        assertEquals("11", server.data.backPosts.get(0).get("cid"));
        // Two images give two stored files under "kindergaten-img/".
        assertEquals(2, server.files.keySet().stream().filter(k -> k.startsWith("kindergaten-img/")).count());
        // The posted "imgs" value holds comma-joined urls. Each one is fetched over HTTP, and its
        // body is compared with the stored file whose key is the text after "/files/" (7
        // characters).
        for (String url : server.data.backPosts.get(0).get("imgs").split(",")) { // the posted urls reach the images
            try (java.io.InputStream in = new java.net.URL(url).openStream()) {
                assertArrayEquals(server.files.get(url.substring(url.indexOf("/files/") + 7)), in.readAllBytes());
            }
        }
        // Once it has posted, the manager broadcasts an intent whose action is
        // getPostNotification().
        assertTrue(SignedIn.waitUntil(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> manager.getPostNotification().equals(i.getAction()))));
        // Tasks are persisted under <external storage>/<app name>/tmp/back_upload/task.
        assertTrue(new File(Environment.getExternalStorageDirectory(), manager.getAppName() + "/tmp/back_upload/task").isDirectory());

        MyBackUploadActivity screen = Robolectric.buildActivity(MyBackUploadActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.lv_task);
        assertTrue(SignedIn.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        ((BackUploadTask) list.getAdapter().getItem(0)).tmp_progress = 0.34f; // a bar a third of the way shows so
        // The row is built after tmp_progress is set on the adapter's item, so the new bar
        // reflects 0.34 and stays below its maximum.
        ProgressBar bar = (ProgressBar) list.getAdapter().getView(0, null, list).findViewById(R.id.pb_progress);
        assertTrue(bar.getProgress() < bar.getMax());
        screen.findViewById(R.id.iv_del).performClick();
        // The delete asks for confirmation; the main looper is idled so the confirmed deletion
        // runs before the tasks are polled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SignedIn.waitUntil(() -> tasks().isEmpty()));
    }

    @Test
    public void videoTaskGoesToQiniuThenPosts() throws Exception {
        byte[] bytes = new byte[600 * 1024];
        new java.util.Random(9).nextBytes(bytes);
        File video = new File(app.getExternalCacheDir(), "class.mp4");
        java.nio.file.Files.write(video.toPath(), bytes);
        Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888); // what the phone's media retriever finds
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, frame);
        // Same shape as the image call, with "media" as the parameter name that receives the
        // upload result.
        assertTrue(manager.addVideoTask(app, "class11", video.getPath(), params(), server.url() + "backupload/post", "media", null));
        assertTrue(SignedIn.waitUntil(() -> server.data.backPosts.size() == 1));
        // No token is preset here, so the manager asks the server for one first.
        assertTrue(server.calls.contains("qiniu/token"));
        assertTrue(server.files.values().stream().anyMatch(f -> java.util.Arrays.equals(bytes, f)));
    }

    private long upyunCalls() {
        // Counts the recorded requests whose path starts with "upyun/".
        return server.calls.stream().filter(c -> c.startsWith("upyun/")).count();
    }

    @Test
    public void aTapPausesTheRunningTaskAndAnotherResumesIt() throws Exception {
        // Throttling is on while the task is paused and switched off again before it resumes.
        server.throttle = 1;
        ArrayList<String> images = new ArrayList<>(List.of(image("e.jpg", Color.RED), image("f.jpg", Color.GREEN)));
        assertTrue(manager.addImagesTask(app, "class11", images, params(), server.url() + "backupload/post", "imgs",
                null, null, true));
        // Waiting for the first image's request makes sure the task is already running when its
        // row is tapped.
        assertTrue(SignedIn.waitUntil(() -> upyunCalls() == 1));
        MyBackUploadActivity screen = Robolectric.buildActivity(MyBackUploadActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.lv_task);
        assertTrue(SignedIn.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        list.performItemClick(null, 0, 0);
        assertTrue(SignedIn.waitUntil(() -> first(t -> t.is_user_paused)));
        // The count is still 1 after the pause, so the second image never started.
        assertEquals(1, upyunCalls());

        // As a user would: the screen is opened again and the row tapped until the pool takes it.
        server.throttle = 0;
        MyBackUploadActivity again = Robolectric.buildActivity(MyBackUploadActivity.class).setup().get();
        ListView list2 = (ListView) again.findViewById(R.id.lv_task);
        assertTrue(SignedIn.waitUntil(() -> list2.getAdapter() != null && list2.getAdapter().getCount() == 1));
        // At most 8 rounds. The row is tapped only while no task is uploading, because a tap on
        // the running task pauses it, as the first tap showed. Each round's wait result is
        // ignored, and the assertion after the loop decides.
        for (int i = 0; i < 8 && server.data.backPosts.isEmpty(); i++) {
            if (manager.getUploadingTask() == null) {
                list2.performItemClick(null, 0, 0);
            }
            SignedIn.waitUntil(() -> !server.data.backPosts.isEmpty());
        }
        assertTrue(SignedIn.waitUntil(() -> server.data.backPosts.size() == 1));
        // Two calls in total, one per image, so resuming did not send the first image again.
        assertEquals(2, upyunCalls());
    }

    @Test
    public void failingUploadIsRetriedThenSuspended() throws Exception {
        ArrayList<String> images = new ArrayList<>(List.of(image("c.jpg", Color.BLUE)));
        // Passing "wrong-passcode" as the seventh argument makes every upload fail, so no post is
        // ever made.
        assertTrue(manager.addImagesTask(app, "class11", images, params(), server.url() + "backupload/post", "imgs",
                null, "wrong-passcode", true));
        // Three failures pause the task on an error; the pool takes it up once more at once, and
        // after three more failures leaves it paused for a later retry.
        assertTrue(SignedIn.waitUntil(() -> upyunCalls() == 3 && first(t -> t.is_error_paused)));
        assertTrue(SignedIn.waitUntil(() -> upyunCalls() == 6 && first(t -> t.is_error_paused)));
        // After a further 1.5 s the count is still 6, so no third round starts within that time.
        Thread.sleep(1500);
        assertEquals(6, upyunCalls());
        assertTrue(server.data.backPosts.isEmpty());
    }

    @Test
    public void aStartRightAfterAStopKeepsThePoolGoing() throws Exception {
        assertTrue(manager.addImagesTask(app, "class11", new ArrayList<>(List.of(image("g.jpg", Color.RED))), params(),
                server.url() + "backupload/post", "imgs", null, null, true));
        assertTrue(SignedIn.waitUntil(() -> server.data.backPosts.size() == 1));
        // A new task is added right after the stop, and its post must still arrive, bringing the
        // total to 2.
        manager.stopBackgroundTask();
        assertTrue(manager.addImagesTask(app, "class11", new ArrayList<>(List.of(image("h.jpg", Color.BLUE))), params(),
                server.url() + "backupload/post", "imgs", null, null, true));
        assertTrue(SignedIn.waitUntil(() -> server.data.backPosts.size() == 2));
    }

    @Test
    public void anImageThatCannotBeScaledGoesUpAsItIs() throws Exception {
        byte[] bytes = "not a picture".getBytes();
        File bad = new File(app.getExternalCacheDir(), "bad.jpg");
        java.nio.file.Files.write(bad.toPath(), bytes);
        assertTrue(manager.addImagesTask(app, "class11", new ArrayList<>(List.of(bad.getPath())), params(),
                server.url() + "backupload/post", "imgs", null, null, false));
        assertTrue(SignedIn.waitUntil(() -> server.data.backPosts.size() == 1));
        assertTrue(server.files.values().stream().anyMatch(f -> java.util.Arrays.equals(bytes, f)));
    }

    @Test
    public void anEmptyScreenListsTasksAfterADelete() throws Exception {
        MyBackUploadActivity screen = Robolectric.buildActivity(MyBackUploadActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.lv_task);
        // Waits until the empty list has finished loading before a task is added behind the
        // screen's back.
        assertTrue(SignedIn.waitUntil(() -> screen.findViewById(R.id.tv_loading).getVisibility() == android.view.View.INVISIBLE));
        assertTrue(manager.addImagesTask(app, "class11", new ArrayList<>(List.of(image("i.jpg", Color.RED))), params(),
                server.url() + "backupload/post", "imgs", null, "wrong-passcode", true));
        screen.findViewById(R.id.iv_del).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // After the confirmed delete, the list shows the one task added since the screen opened.
        assertTrue(SignedIn.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        assertFalse(new BackUploadFile().fromJson("")); // a cleared entry is no file
    }

    @Test
    public void fullStorageIsToldToTheUser() throws Exception {
        // 100 blocks with none free or available, so addImagesTask refuses the task and shows a
        // toast; the looper is idled so the toast is shown before its text is read.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
        ArrayList<String> images = new ArrayList<>(List.of(image("d.jpg", Color.BLACK)));
        assertFalse(manager.addImagesTask(app, "class11", images, params(), server.url() + "backupload/post", "imgs",
                null, null, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("存储空间不足，请清理存储卡", ShadowToast.getTextOfLatestToast());
    }
}
