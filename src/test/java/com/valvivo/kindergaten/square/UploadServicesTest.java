/*
 * Exercises the post and video upload paths against a signed-in StubServer and checks the stored
 * bytes through server.files, keyed by the url with its configured base prefix cut off. The
 * services report through AppEvents on the default EventBus. The test instance registers before
 * each test, collects every event in events, and unregisters afterwards, so a finished test stops
 * receiving events. event(type) looks events up by type, video(size) writes seeded random bytes,
 * and image() writes a solid-colour PNG. The static AppContext fields (uploadFrom, imgPathList,
 * QN_TOKEN) are shared state that the tests set or clear before starting a service.
 */
package com.valvivo.kindergaten.square;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.qinniu.UploadQiNiuHelper;
import com.valvivo.kindergaten.receive.AppEvent;
import com.valvivo.kindergaten.square.activity.CreatePostActivity;
import com.valvivo.kindergaten.square.service.UploadPostService;
import com.valvivo.kindergaten.square.service.UploadVideoService;
import com.valvivo.kindergaten.upyun.UploadListener;
import com.valvivo.kindergaten.util.AppConfig;
import com.valvivo.start.SignedIn;
import com.valvivo.stubserver.ObjectStores;
import com.valvivo.stubserver.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadServicesTest {
    private StubServer server;
    private Application app;
    /**
     * The subscriber uses the default posting mode, so events arrive on whichever thread posts
     * them while the test thread scans the list; a copy-on-write list allows both at once.
     */
    private final List<AppEvent> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void on(AppEvent e) {
        events.add(e);
    }

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = SignedIn.begin(app);
        EventBus.getDefault().register(this);
        // imgPathList is static, so paths left by an earlier test would otherwise be sent along
        // with this test's images.
        AppContext.imgPathList.clear();
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns the first event of that type in arrival order, or null if none has come yet. The
     * polling lambdas call it repeatedly until it is non-null.
     */
    private AppEvent event(int type) {
        for (AppEvent e : events) {
            if (e.getType() == type) {
                return e;
            }
        }
        return null;
    }

    private File video(int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable: video(900 * 1024) always writes the
        // same 921600 bytes, to "v921600.mp4".
        new Random(size).nextBytes(bytes);
        File f = new File(app.getExternalCacheDir(), "v" + size + ".mp4");
        Files.write(f.toPath(), bytes);
        return f;
    }

    private String image(String name, int color) throws Exception {
        // With the NATIVE graphics mode declared on the class, compress writes real PNG bytes that
        // the service can read and upload.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(app.getExternalCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    private static Intent post(int filetype) {
        // The tests pass 2 together with images in imgPathList, and 3 together with a file_url
        // extra.
        return new Intent().putExtra("filetype", filetype);
    }

    @Test
    public void postServiceSendsImagesOneByOne() throws Exception {
        UploadPostService service = Robolectric.buildService(UploadPostService.class).create().get();
        AppContext.uploadFrom = "chat";
        // While uploadFrom is "chat", the start command posts no event at all, as the next
        // assertion checks.
        service.onStartCommand(post(2), 0, 1);
        assertTrue(events.isEmpty());

        AppContext.uploadFrom = "post";
        service.onStartCommand(post(3).putExtra("file_url", "/no/such.mp4"), 0, 2); // nothing to send leaves it free
        AppContext.imgPathList.add(image("a.png", Color.RED));
        AppContext.imgPathList.add(image("b.png", Color.BLUE));
        service.onStartCommand(post(2), 0, 2);
        // Event 59 is checked without waiting, so it must be posted before onStartCommand returns;
        // event 60 comes later and is polled for.
        assertNotNull(event(59));
        assertTrue(SignedIn.waitUntil(() -> event(60) != null));
        // Event 60's file_url joins the uploaded urls with commas, so the two images give exactly
        // two entries.
        String[] urls = ((String) event(60).getParams().get("file_url")).split(",");
        assertEquals(2, urls.length);
        for (String url : urls) {
            assertTrue(url, url.startsWith(AppConfig.UPYUN_IMAGE_URL + "kindergaten-img/"));
            // The stored key is the url minus UPYUN_IMAGE_URL, so it starts with
            // "kindergaten-img/".
            assertNotNull(server.files.get(url.substring(AppConfig.UPYUN_IMAGE_URL.length())));
        }
        // The service empties the shared path list once the images have been sent.
        assertTrue(AppContext.imgPathList.isEmpty());
    }

    @Test
    public void aVideoPostFetchesItsTokenAndGoesThroughQiniuBlocks() throws Exception {
        AppContext.QN_TOKEN = ""; // none fetched yet
        // A 1300 KiB file (1331200 bytes); the last assertion checks that the path it takes
        // includes a mkfile call.
        File v = video(1300 * 1024);
        // The screen is opened with file_type 3 and media_url, and tapping right_tv submits the
        // post and finishes the screen, which is polled for next.
        CreatePostActivity screen = Robolectric.buildActivity(CreatePostActivity.class,
                new Intent().putExtra("file_type", 3).putExtra("media_url", v.getPath())).setup().get();
        screen.findViewById(R.id.right_tv).performClick();
        assertTrue(SignedIn.waitUntil(screen::isFinishing));
        SignedIn.startServices(app);
        assertTrue(SignedIn.waitUntil(() -> event(60) != null));
        String url = (String) event(60).getParams().get("file_url");
        assertTrue(url.startsWith(AppConfig.VIDEO_CC_URL + "A-timetree/"));
        // The bytes stored under the url minus VIDEO_CC_URL must equal the original file byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(v.toPath()), server.files.get(url.substring(AppConfig.VIDEO_CC_URL.length())));
        assertTrue(server.calls.stream().anyMatch(c -> c.startsWith("mkfile/")));
    }

    @Test
    public void videoServiceUploadsAndCancelsAndResumes() throws Exception {
        // Unlike the previous test, a token is set beforehand from ObjectStores.
        AppContext.QN_TOKEN = ObjectStores.token();
        File v = video(900 * 1024);
        Intent bind = new Intent(app, UploadVideoService.class).putExtra("filePath", v.getPath());
        UploadVideoService service = Robolectric.buildService(UploadVideoService.class, bind).create().get();
        // onBind is called directly with the same intent, so the binder works on the filePath it
        // carries.
        UploadVideoService.UploadBinder binder = (UploadVideoService.UploadBinder) service.onBind(bind);
        // Cancelling before any upload yields event 46 and no event 37; only after upload() do
        // events 37 and 45 appear.
        binder.cancel();
        assertTrue(SignedIn.waitUntil(() -> event(46) != null));
        assertTrue(event(37) == null);
        binder.upload();
        assertTrue(SignedIn.waitUntil(() -> event(37) != null));
        assertNotNull(event(45));
        // The uploaded url arrives in event 37 under square_video_cc_url.
        String url = (String) event(37).getParams().get("square_video_cc_url");
        assertArrayEquals(Files.readAllBytes(v.toPath()), server.files.get(url.substring(AppConfig.VIDEO_CC_URL.length())));
    }

    @Test
    public void qiniuHelperReportsProgressAndTheUrl() throws Exception {
        File v = video(200 * 1024);
        // The element type shows which callback fired: a String for a success url, false for a
        // failure, and an Integer for a progress percent.
        List<Object> results = new CopyOnWriteArrayList<>();
        UploadQiNiuHelper helper = new UploadQiNiuHelper();
        helper.setUploadListener(new UploadListener() {
            @Override
            public void onUploadSuccess(String url) {
                results.add(url);
            }

            @Override
            public void onUploadFailure() {
                results.add(false);
            }

            @Override
            public void onUploadProgress(int percent) {
                results.add(percent);
            }
        });
        helper.upload(v, ObjectStores.token());
        assertTrue(SignedIn.waitUntil(() -> results.stream().anyMatch(r -> r instanceof String)));
        assertTrue(results.stream().anyMatch(r -> r instanceof Integer));
        String url = (String) results.stream().filter(r -> r instanceof String).findFirst().get();
        // Urls from this helper carry VIDEO_HOST_URL as their prefix, and that prefix is cut off
        // to find the stored file.
        assertArrayEquals(Files.readAllBytes(v.toPath()), server.files.get(url.substring(AppConfig.VIDEO_HOST_URL.length())));

        // The same helper and file are reused with a token the server rejects, so failure must be
        // reported.
        helper.upload(v, "not-a-token");
        assertTrue(SignedIn.waitUntil(() -> results.contains(false)));
        // At most one url may be present, so the rejected upload did not also report success.
        assertFalse(results.stream().filter(r -> r instanceof String).count() > 1);
    }
}
