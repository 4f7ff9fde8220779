/*
 * Robolectric tests that drive ClassVideoMainActivity against the StubServer that SignedIn.begin
 * starts. Each test opens the screen for a class id and then waits on one of four things: its
 * list, its dialogs, the intents it starts, or the data the stub has stored. Every test signs in
 * first with a connected Wi-Fi network as the active network. Screens are built through open(), so
 * closeScreens can destroy each of them and drain replies that are still pending. Helpers read
 * rows through the list's adapter, shifting every row position by one because the list's header
 * sits at position 0.
 */
package com.valvivo.kindergaten.activity.classvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.activity.EditActivity;
import com.valvivo.kindergaten.activity.PublicReleaseShowActivity;
import com.valvivo.kindergaten.activity.VideoSelectedActivity;
import com.valvivo.kindergaten.bean.CcVideoMapping;
import com.valvivo.kindergaten.bean.VideoBean;
import com.valvivo.kindergaten.db.DbHelper;
import com.valvivo.kindergaten.download.task.DownLoadService;
import com.valvivo.kindergaten.download.ui.VideoDownLoadActivity;
import com.valvivo.kindergaten.player.PLVideoTextureActivity;
import com.valvivo.start.SignedIn;
import com.valvivo.stubserver.StubServer;

import com.valvivo.kindergaten.receive.AppEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClassVideoMainActivityTest {
    /**
     * The stub server. Tests change its data, files, api handlers and failOnce set to shape what
     * the screen receives.
     */
    private StubServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = SignedIn.begin(app);
        // Wi-Fi is the default, so playback starts without a prompt; the playback test switches to
        // mobile to get the prompt.
        network(ConnectivityManager.TYPE_WIFI);
    }

    private void network(int type) {
        // Replaces the shadowed active network with one that is connected and of the given type;
        // the arguments are detailed state, type, subtype 0, available and connected.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
    }

    /**
     * Holds every controller open() builds, so that all of them are torn down after the test.
     */
    private final List<ActivityController<ClassVideoMainActivity>> opened = new ArrayList<>();

    @After
    public void closeScreens() throws InterruptedException {
        for (ActivityController<ClassVideoMainActivity> c : opened) {
            // Runs the remaining lifecycle steps in the order a real screen goes through them.
            c.pause().stop().destroy();
        }
        for (int i = 0; i < 15; i++) { // replies still on their way land in this test, not the next
            // Each round gives background threads 20 ms to post their results, then runs them on
            // the main looper; 15 rounds cover about 300 ms.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ClassVideoMainActivity open(int cid) {
        // setup() takes the activity through create, start and resume with the class id in
        // "intent_cid"; the newest controller's activity is returned.
        opened.add(Robolectric.buildActivity(ClassVideoMainActivity.class, new Intent().putExtra("intent_cid", cid)).setup());
        return opened.get(opened.size() - 1).get();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Returns an empty list while there is no adapter. Only VideoBean items are counted, so
        // size checks count videos and nothing else.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof VideoBean) {
                titles.add(((VideoBean) list.getAdapter().getItem(i)).getTitle());
            }
        }
        return titles;
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.class_video_listview);
    }

    /** Taps row i of the list (the list's own header comes first). */
    private static Intent tap(ClassVideoMainActivity a, int i) {
        // Row i is adapter position i + 1; for example, tap(a, 1) clicks position 2.
        list(a).performItemClick(null, i + 1, i + 1);
        // Runs what the click posted before reading the next started intent; that read consumes
        // the intent.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    private static void menu(ClassVideoMainActivity a, int row, int item) {
        ListView list = list(a);
        // Builds a fresh view for the row and clicks its menu button; this opens an item dialog.
        // The tests use item 0 to rename, item 1 to delete and item 2 to download.
        list.getAdapter().getView(row + 1, null, list).findViewById(R.id.img_delete_video_ll).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsVideosWithCoversEmptyAndReload() throws Exception {
        ClassVideoMainActivity a = open(11);
        // Class 11 must list exactly these two titles, in this order.
        assertTrue(SignedIn.waitUntil(() -> titles(list(a)).equals(List.of("手工课", "户外活动"))));
        ListView list = list(a);
        // Binding the first video row is what leads to the cover lookup checked below.
        list.getAdapter().getView(1, null, list);
        assertTrue(SignedIn.waitUntil(() -> {
            try {
                // A read that throws while the mapping is still being written counts as "not yet",
                // so the wait keeps polling.
                CcVideoMapping m = DbHelper.getDB(app).findFirst(CcVideoMapping.class);
                return m != null && m.getImgurl().equals(server.url() + "files/cc0001.jpg");
            } catch (Exception e) {
                return false;
            }
        }));

        // The stub holds no videos for class 12, so this screen must show the empty view and its
        // text.
        ClassVideoMainActivity empty = open(12);
        assertTrue(SignedIn.waitUntil(() -> list(empty).getEmptyView().getVisibility() == View.VISIBLE));
        assertEquals("您还没有发布班级视频\n给小朋友传点有趣的视频吧...",
                ((TextView) empty.findViewById(R.id.empty_tv)).getText().toString());

        // From here on every video list request fails with API error 1, so the next screen must
        // offer the reload row.
        server.api("gw/video/list", (f, up) -> {
            throw new StubServer.ApiError(1, "维护中");
        });
        ClassVideoMainActivity failed = open(11);
        assertTrue(SignedIn.waitUntil(() -> failed.findViewById(R.id.reload_data_ll).getVisibility() == View.VISIBLE));

        open(0); // no class to ask for: nothing is loading
        // Whatever dialog was created last must not be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void videosPlayFromTheCdnCcOrALocalCopy() throws Exception {
        // The stub's first video appears as the second row, so this is the title of the CDN video
        // tapped as row 1.
        server.data.videos.get(0).put("title", "户外活动?"); // a title that a file name cannot hold whole
        ClassVideoMainActivity a = open(11);
        assertTrue(SignedIn.waitUntil(() -> titles(list(a)).size() == 2));
        // Row 0 is hosted by CC and opens VideoPlayActivity with its video id; row 1 is on the CDN
        // and opens PLVideoTextureActivity with the file URL.
        Intent cc = tap(a, 0);
        assertEquals(VideoPlayActivity.class.getName(), cc.getComponent().getClassName());
        assertEquals("cc0001", cc.getStringExtra("videoId"));
        Intent cdn = tap(a, 1);
        assertEquals(PLVideoTextureActivity.class.getName(), cdn.getComponent().getClassName());
        assertEquals(server.url() + "files/qn1.mp4", cdn.getStringExtra("videoPath"));

        network(ConnectivityManager.TYPE_MOBILE);
        // On a mobile network the tap asks first. Position 2 is row 1, and confirming still plays
        // the same URL.
        list(a).performItemClick(null, 2, 2);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络连接提醒", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server.url() + "files/qn1.mp4", shadowOf(a).getNextStartedActivity().getStringExtra("videoPath"));

        // The download item hands the CDN video to the download screen; once it is whole it plays from storage.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        SignedIn.startServices(app);
        // Item 2 on the CDN row hands the video to the download screen.
        menu(a, 1, 2);
        Intent download = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoDownLoadActivity.class.getName(), download.getComponent().getClassName());
        // Setting up the download screen with that intent adds the task; the wait ends when the
        // first task reaches 100 percent.
        Robolectric.buildActivity(VideoDownLoadActivity.class, download).setup();
        assertTrue(SignedIn.waitUntil(() -> DownLoadService.getDownLoadManager().getAllTask().get(0).getProgress() == 100));
        Intent played = tap(a, 1);
        String path = played.getStringExtra("videoPath");
        // In the expected file name, the part in brackets lacks the "?" while the part after it
        // keeps the full title.
        assertTrue(path, path.endsWith("/yey/timetree1001/video/(户外活动.mp4)户外活动?.mp4"));
        // The local copy must match the stub's file byte for byte.
        assertArrayEquals(server.files.get("qn1.mp4"), Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void renameAndDeleteReachTheServer() throws Exception {
        ClassVideoMainActivity a = open(11);
        assertTrue(SignedIn.waitUntil(() -> titles(list(a)).size() == 2));
        menu(a, 0, 0);
        // Item 0 starts EditActivity for a result, passing the row's current title as "text".
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(EditActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals("手工课", edit.intent.getStringExtra("text"));
        // Feeds back result code 6 with the new text and the row index, as EditActivity would.
        shadowOf(a).receiveResult(edit.intent, 6, new Intent().putExtra("edittext", "手工课（上）").putExtra("clickposition", 0));
        assertTrue(SignedIn.waitUntil(() -> titles(list(a)).equals(List.of("手工课（上）", "户外活动"))));
        // Row 0 is the stub's video at index 1, which is why the title is checked there.
        assertEquals("手工课（上）", server.data.videos.get(1).get("title"));

        menu(a, 1, 1);
        // Item 1 opens a confirmation; its positive button deletes the second row on the screen
        // and on the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(SignedIn.waitUntil(() -> titles(list(a)).equals(List.of("手工课（上）"))));
        assertEquals(1, server.data.videos.size());
    }

    @Test
    public void recordingNeedsTheRecorderAndHandsTheVideoOn() throws Exception {
        ClassVideoMainActivity a = open(11);
        // AppContext.isQupaiOk is static and decides which path choice 0 takes. While it is false,
        // a message dialog opens instead of the recorder.
        com.valvivo.kindergaten.AppContext.isQupaiOk = false;
        a.findViewById(R.id.right_tv).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("抱歉！您手机版本太低，暂不支持视频功能。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        com.valvivo.kindergaten.AppContext.isQupaiOk = true; // a phone with the recorder
        a.findViewById(R.id.right_tv).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult record = shadowOf(a).getNextStartedActivityForResult();
        // While the flag is true, the same choice starts an activity for result with request code
        // 10001.
        assertEquals(10001, record.requestCode);
        File video = new File(app.getExternalCacheDir(), "rec.mp4");
        File thumb = new File(app.getExternalCacheDir(), "rec.jpg");
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        Files.write(thumb.toPath(), new byte[]{4});
        // The result carries the video path and a one-element thumbnail array pointing at the
        // files written above.
        shadowOf(a).receiveResult(record.intent, Activity.RESULT_OK, new Intent().putExtra("path", video.getPath())
                .putExtra("thumbnail", new String[]{thumb.getPath()}));
        Intent publish = shadowOf(a).getNextStartedActivity();
        assertEquals(PublicReleaseShowActivity.class.getName(), publish.getComponent().getClassName());
        // The publish screen's "media_url" must point to a file holding the recorded bytes.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(publish.getStringExtra("media_url")).toPath()));
        // Set back because the flag is static.
        com.valvivo.kindergaten.AppContext.isQupaiOk = false;
    }

    @Test
    public void noLocalVideosClosesTheLoadingDialog() throws Exception {
        // An empty provider under the "media" authority, the media store's authority, gives the
        // picker an empty cursor.
        Media.rows.clear();
        Robolectric.setupContentProvider(Media.class, "media");
        Robolectric.buildActivity(VideoSelectedActivity.class, new Intent().putExtra("intent_from", "ClassVideoMainActivity")).setup();
        assertTrue(SignedIn.waitUntil(() -> "没有5分钟内的本地视频".equals(ShadowToast.getTextOfLatestToast())));
        // Besides the toast, the picker's loading dialog must be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Counts AppEvent type 38 while registered on the default EventBus; the class and its
     * subscriber method are public so that EventBus can register them.
     */
    public static class Retries {
        int count;

        @Subscribe
        public void on(AppEvent e) {
            count += e.getType() == 38 ? 1 : 0;
        }
    }

    @Test
    public void anUploadThatFailsBeforeAnyProgressOffersARetryBesideThePercentage() throws Exception {
        ClassVideoMainActivity a = open(11);
        assertTrue(SignedIn.waitUntil(() -> titles(list(a)).size() == 2));
        Retries retries = new Retries();
        EventBus.getDefault().register(retries);
        EventBus.getDefault().post(new AppEvent(36)); // what the upload service says when its upload fails
        View row = a.findViewById(R.id.upload_video_progress_rl);
        // After the failure event, the upload progress row must be visible.
        assertEquals(View.VISIBLE, row.getVisibility());
        // The row is measured at exactly 480 px wide and laid out, because child edges stay at 0
        // until layout runs.
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, 480, row.getMeasuredHeight());
        View retry = a.findViewById(R.id.tv_square_upload_continue);
        // The percentage label must end at or before the retry button's left edge.
        assertTrue(a.findViewById(R.id.tv_square_upload).getRight() <= retry.getLeft());
        retry.performClick();
        // One click on retry posts exactly one type-38 event.
        assertEquals(1, retries.count);
        EventBus.getDefault().unregister(retries);
    }

    /** The phone's media store, with the local videos this test puts there. */
    public static class Media extends ContentProvider {
        /**
         * The list is static, so it is shared by every provider instance and every test; each test
         * clears it before registering the provider.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor's columns are whatever projection the caller asks for, and every row is
            // added. Each row's length must equal the projection's length, or addRow throws.
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] row : rows) {
                c.addRow(row);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void localVideoIsTranscodedPublishedAndUploaded() throws Exception {
        // The phone video is 300 KiB (307200 bytes) of seeded random data, so the later byte
        // comparisons are repeatable.
        File phoneVideo = new File(app.getExternalCacheDir(), "DCIM/VID_1.mp4");
        phoneVideo.getParentFile().mkdirs();
        byte[] bytes = new byte[300 * 1024];
        new Random(5).nextBytes(bytes);
        Files.write(phoneVideo.toPath(), bytes);
        Media.rows.clear();
        // The first row reports 600 MiB (629145600 bytes), above the 500M limit the toast names.
        // The seven values per row must line up with the picker's projection.
        Media.rows.add(new Object[]{"/sdcard/huge.mp4", "huge.mp4", 600L * 1024 * 1024, 60000, 640, 480, "video/mp4"});
        // The size is cast to long so that both rows box their size as Long.
        Media.rows.add(new Object[]{phoneVideo.getPath(), "VID_1.mp4", (long) bytes.length, 8000, 640, 480, "video/mp4"});
        Robolectric.setupContentProvider(Media.class, "media");

        ClassVideoMainActivity a = open(11);
        assertTrue(SignedIn.waitUntil(() -> titles(list(a)).size() == 2));
        a.findViewById(R.id.right_tv).performClick();
        // Item 1 of the add dialog opens the local video picker and tags the request as coming
        // from this screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals("ClassVideoMainActivity", pick.getStringExtra("intent_from"));

        VideoSelectedActivity select = Robolectric.buildActivity(VideoSelectedActivity.class, pick).setup().get();
        GridView grid = (GridView) select.findViewById(R.id.gv_videoselect);
        assertTrue(SignedIn.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2));
        grid.performItemClick(null, 0, 0);
        // Tapping the oversized video only shows the size toast and does not leave the picker.
        assertEquals("您上传的视频过大，仅支持500M以内", ShadowToast.getTextOfLatestToast());
        grid.performItemClick(null, 1, 1);
        // Tapping the real video finishes the picker and opens the publish screen.
        assertTrue(SignedIn.waitUntil(select::isFinishing));
        Intent publish = shadowOf(select).getNextStartedActivity();
        assertEquals(PublicReleaseShowActivity.class.getName(), publish.getComponent().getClassName());
        String transcoded = publish.getStringExtra("media_url");
        // The "transcoded" file must hold the same bytes as the phone video.
        assertArrayEquals(bytes, Files.readAllBytes(new File(transcoded).toPath()));

        // The first upload call fails, so the class video screen must show retry and the network
        // toast.
        server.failOnce.add("cc/upload");
        PublicReleaseShowActivity release = Robolectric.buildActivity(PublicReleaseShowActivity.class, publish).setup().get();
        release.findViewById(R.id.right_tv).performClick(); // the class video screen binds the upload service
        assertTrue(SignedIn.waitUntil(() -> a.findViewById(R.id.tv_square_upload_continue).getVisibility() == View.VISIBLE));
        assertEquals("网络异常，请稍后再试", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.tv_square_upload_continue).performClick();
        // Retrying succeeds: the list grows to three with the new video on top, and the progress
        // row goes away.
        assertTrue(SignedIn.waitUntil(() -> titles(list(a)).size() == 3));
        assertEquals("安卓时光树班级视频", titles(list(a)).get(0));
        assertEquals(View.GONE, a.findViewById(R.id.upload_video_progress_rl).getVisibility());
        // The stub stores the upload under the last video's "filename", and those stored bytes
        // must equal the original.
        String ccid = (String) server.data.videos.get(server.data.videos.size() - 1).get("filename");
        assertArrayEquals(bytes, server.files.get(ccid));
    }

}
