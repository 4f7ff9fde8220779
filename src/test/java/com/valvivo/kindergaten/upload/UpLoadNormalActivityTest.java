package com.valvivo.kindergaten.upload;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.bean.Photo;
import com.valvivo.kindergaten.upload.bean.UpTaskInfo;
import com.valvivo.kindergaten.upload.dbcontrol.UpDataKeeper;
import com.valvivo.kindergaten.upload.task.UpLoadNormalService;
import com.valvivo.kindergaten.upload.ui.UpLoadNormalActivity;
import com.valvivo.kindergaten.util.AppConfig;
import com.valvivo.kindergaten.util.AppUtils;
import com.valvivo.start.SignedIn;
import com.valvivo.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpLoadNormalActivityTest {
    private StubServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // begin stops any earlier server first, so each test starts with an empty record of syncs
        // and files.
        server = SignedIn.begin(app);
        SignedIn.startServices(app); // the host creates what the start asked for
    }

    /**
     * Writes size random bytes to name in the external cache dir and returns them for later
     * comparison. Seeding Random with size makes the bytes depend only on size: c.jpg and d.jpg,
     * both 5000, hold the same bytes, while a.jpg (20000) and b.jpg (30000) differ, which the
     * first test's byte check needs.
     */
    private byte[] file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(new File(app.getExternalCacheDir(), name).toPath(), bytes);
        return bytes;
    }

    /**
     * Gives the same path that file() writes to, since both resolve name against the external
     * cache dir.
     */
    private String path(String name) {
        return new File(app.getExternalCacheDir(), name).getPath();
    }

    /**
     * setup() takes the activity through create, start and resume, so the list exists before the
     * test reads it.
     */
    private UpLoadNormalActivity open(Intent extras) {
        return Robolectric.buildActivity(UpLoadNormalActivity.class, extras).setup().get();
    }

    private Intent images(String bucket, String... names) {
        ArrayList<Photo> photos = new ArrayList<>();
        for (String n : names) {
            photos.add(new Photo(path(n)));
        }
        return new Intent().putExtra("fileType", 1).putExtra("uploadApi", server.url() + "upload/sync")
                .putExtra("apikey", "upyun-form-secret").putExtra("bucket", bucket).putExtra("key", "album7#*#*#")
                .putParcelableArrayListExtra("photoList", photos);
    }

    private static ListView list(UpLoadNormalActivity a) {
        return (ListView) a.findViewById(R.id.listView);
    }

    private static UpTaskInfo row(UpLoadNormalActivity a, int i) {
        return (UpTaskInfo) list(a).getAdapter().getItem(i);
    }

    @Test
    public void imagesGoToUpyunAndAreSynced() throws Exception {
        byte[] a = file("a.jpg", 20000), b = file("b.jpg", 30000);
        UpLoadNormalActivity screen = open(images("kindergaten-img", "a.jpg", "b.jpg"));
        // Both syncs must arrive and the list must empty; waitUntil gives up after about ten
        // seconds and returns false.
        assertTrue(SignedIn.waitUntil(() -> server.data.syncs.size() >= 2 && list(screen).getCount() == 0));
        // Each image is synced alone, with its own url and the key made from it.
        java.util.Set<String> urls = new java.util.HashSet<>();
        // Only the first two syncs are checked. With the key extra "album7#*#*#", each sync's key
        // is expected to be the MD5 of "album7" followed by that sync's url.
        for (Map<String, String> sync : server.data.syncs.subList(0, 2)) {
            urls.add(sync.get("url"));
            assertEquals(AppUtils.Md5("album7" + sync.get("url")), sync.get("key"));
        }
        // Two distinct urls show the two images were not stored under one url.
        assertEquals(2, urls.size());
        for (String url : urls) {
            // Cutting AppConfig.UPYUN_IMAGE_URL off the url gives the key into server.files, and
            // each stored file must equal one of the two written.
            byte[] stored = server.files.get(url.substring(AppConfig.UPYUN_IMAGE_URL.length()));
            assertTrue(java.util.Arrays.equals(a, stored) || java.util.Arrays.equals(b, stored));
        }
    }

    @Test
    public void aFailedImageShowsOnItsRowAndRetries() throws Exception {
        file("c.jpg", 5000);
        // The request under this path prefix fails once, so the first try fails and the retry
        // below can succeed.
        server.failOnce.add("upyun/kindergaten-img/");
        UpLoadNormalActivity screen = open(images("kindergaten-img", "c.jpg"));
        assertTrue(SignedIn.waitUntil(() -> !row(screen, 0).isOnDownloading()));
        // getView with a null convertView builds a fresh row from the adapter's current data; a
        // failed row hides its file size.
        View view = list(screen).getAdapter().getView(0, null, list(screen));
        assertEquals(View.GONE, view.findViewById(R.id.file_size).getVisibility());
        assertEquals(path("c.jpg"), row(screen, 0).getFilePath()); // the row shows its picture

        // Clicking download on the failed row retries it; one sync and an empty list show that the
        // retry went through.
        view.findViewById(R.id.ll_download).performClick();
        assertTrue(SignedIn.waitUntil(() -> server.data.syncs.size() == 1 && list(screen).getCount() == 0));

        file("d.jpg", 5000);
        // A bucket the server does not know fails too, with no failOnce set.
        UpLoadNormalActivity wrong = open(images("no-such-bucket", "d.jpg"));
        assertTrue(SignedIn.waitUntil(() -> !row(wrong, 0).isOnDownloading()));
    }

    @Test
    public void anAnswerWithoutAUrlFailsTheImage() throws Exception {
        // Every upyun request gets a 200 whose body is {}, two bytes as declared, so the answer
        // carries no url; the row must still stop uploading.
        server.raw("upyun/", ex -> {
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        file("h.jpg", 5000);
        UpLoadNormalActivity screen = open(images("kindergaten-img", "h.jpg"));
        assertTrue(SignedIn.waitUntil(() -> !row(screen, 0).isOnDownloading()));
    }

    @Test
    public void anUploadedRowWhoseRecordIsGoneSaysSo() throws Exception {
        // The sync call always fails with error 1, so the file reaches the server but is never
        // synced; the row is awaited in state 1.
        server.api("upload/sync", (f, up) -> {
            throw new StubServer.ApiError(1, "同步失败");
        });
        file("k.jpg", 5000);
        UpLoadNormalActivity screen = open(images("kindergaten-img", "k.jpg"));
        assertTrue(SignedIn.waitUntil(() -> row(screen, 0).getState() == 1));
        Robolectric.buildService(UpLoadNormalService.class).create(); // a restarted app
        // An intent with no extras opens the screen on the tasks already stored, so row 0 is the
        // k.jpg task.
        UpLoadNormalActivity again = open(new Intent());
        // The task's stored record is removed behind the screen's back. The row still shows, and
        // clicking it must raise the toast 该资源已失效 ("the resource is no longer valid").
        new UpDataKeeper(app).deleteUploadInfo(UpLoadNormalService.getUpLoadManager().getUserID(), row(again, 0).getTaskID());
        list(again).getAdapter().getView(0, null, list(again)).findViewById(R.id.ll_download).performClick();
        assertEquals("该资源已失效", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeleteConfirmedLateRemovesTheRowItAskedFor() throws Exception {
        file("m.jpg", 5000);
        file("n.jpg", 5000);
        UpLoadNormalActivity screen = open(images("no-such-bucket", "m.jpg", "n.jpg"));
        // Waits until both rows have failed.
        assertTrue(SignedIn.waitUntil(() -> list(screen).getCount() == 2 && !row(screen, 0).isOnDownloading() && !row(screen, 1).isOnDownloading()));
        // Delete on row 1 opens a dialog that is kept unanswered. Delete on row 0 then opens a
        // newer one, which is confirmed first. By the time the older dialog is confirmed, the rows
        // have moved, and the empty list shows each dialog removed the row it was opened for.
        list(screen).getAdapter().getView(1, null, list(screen)).findViewById(R.id.rl_downvideo_delete).performClick();
        AlertDialog late = ShadowAlertDialog.getLatestAlertDialog();
        list(screen).getAdapter().getView(0, null, list(screen)).findViewById(R.id.rl_downvideo_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        late.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the removals posted to the main thread before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list(screen).getCount());
    }

    @Test
    public void videoGoesToQiniuPausesAndResumes() throws Exception {
        byte[] video = file("v.mp4", 700 * 1024);
        // throttle slows the server so progress can be seen and the upload paused before it ends;
        // it is set back to 0 before resuming.
        server.throttle = 1;
        UpLoadNormalActivity screen = open(video());
        assertTrue(SignedIn.waitUntil(() -> row(screen, 0).getProgress() > 0));
        assertEquals(path("v.mp4"), row(screen, 0).getFilePath());
        View view = list(screen).getAdapter().getView(0, null, list(screen));
        // The first click on a running row pauses it, and the row stops reporting downloading at
        // once.
        view.findViewById(R.id.ll_download).performClick();
        assertTrue(!row(screen, 0).isOnDownloading());
        int sent = server.calls.size();
        Thread.sleep(1000); // the chunk in flight ends and the paused put reports its end
        shadowOf(Looper.getMainLooper()).idle();
        // After the pause the server saw at most one more call, so sending stopped.
        assertTrue(server.calls.size() - sent <= 1);
        server.throttle = 0;
        // The second click resumes; with throttle off the video finishes and is synced once.
        list(screen).getAdapter().getView(0, null, list(screen)).findViewById(R.id.ll_download).performClick();
        assertTrue(SignedIn.waitUntil(() -> server.data.syncs.size() == 1));
        String url = server.data.syncs.get(0).get("url");
        // The stored bytes must equal the whole file, keyed by the url's path after
        // AppConfig.QINIU_VIDEO_URL.
        assertArrayEquals(video, server.files.get(url.substring(AppConfig.QINIU_VIDEO_URL.length())));
        // The key extra "class11#*#*#" is expected to give the MD5 of "class11" followed by the
        // url, as with images.
        assertEquals(AppUtils.Md5("class11" + url), server.data.syncs.get(0).get("key"));
    }

    /**
     * Video extras: fileType 2 and a single filepath, with no bucket or apikey, unlike images.
     */
    private Intent video() {
        return new Intent().putExtra("fileType", 2).putExtra("filepath", path("v.mp4"))
                .putExtra("uploadApi", server.url() + "upload/sync").putExtra("key", "class11#*#*#");
    }

    @Test
    public void pausingAnImageLeavesTheVideoRunning() throws Exception {
        // At 2 MiB, the video is still running when the image row is clicked.
        file("v.mp4", 2 * 1024 * 1024);
        file("g.jpg", 5000);
        server.throttle = 1;
        UpLoadNormalActivity screen = open(video());
        assertTrue(SignedIn.waitUntil(() -> row(screen, 0).getProgress() > 0));
        // The second screen lists both tasks; the image row is found by fileType 1 rather than by
        // a fixed position.
        UpLoadNormalActivity both = open(images("kindergaten-img", "g.jpg"));
        int image = row(both, 0).getFileType() == 1 ? 0 : 1;
        list(both).getAdapter().getView(image, null, list(both)).findViewById(R.id.ll_download).performClick();
        server.throttle = 0;
        // The video must still complete, shown by a sync whose url ends in .mp4.
        assertTrue(SignedIn.waitUntil(() -> server.data.syncs.stream().anyMatch(s -> s.get("url").endsWith(".mp4"))));
    }

    @Test
    public void tasksSurviveARestartAndDeleteAsks() throws Exception {
        file("e.jpg", 5000);
        UpLoadNormalActivity first = open(images("no-such-bucket", "e.jpg"));
        assertTrue(SignedIn.waitUntil(() -> !row(first, 0).isOnDownloading()));

        Robolectric.buildService(UpLoadNormalService.class).create(); // a restarted app
        UpLoadNormalActivity again = open(new Intent());
        // The new screen reloads the stored task: one row, the same path, and the tip 上传失败，请重试
        // ("upload failed, please retry").
        assertEquals(1, list(again).getCount());
        assertEquals(path("e.jpg"), row(again, 0).getFilePath());
        assertEquals("上传失败，请重试", ((TextView) list(again).getAdapter().getView(0, null, list(again))
                .findViewById(R.id.tv_tip)).getText().toString());
        // Delete asks with the message 确认要删除该图片吗？ ("delete this picture?") before removing
        // anything.
        list(again).getAdapter().getView(0, null, list(again)).findViewById(R.id.rl_downvideo_delete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认要删除该图片吗？", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list(again).getCount());
        // Confirming removes the task from the upload manager too, not only from the list.
        assertEquals(0, UpLoadNormalService.getUpLoadManager().getAllTask().size());
    }
}
