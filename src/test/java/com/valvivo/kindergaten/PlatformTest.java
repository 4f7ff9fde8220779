package com.valvivo.kindergaten;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.valvivo.kindergaten.adapter.AdsAdapter;
import com.valvivo.kindergaten.bean.Ads;
import com.valvivo.kindergaten.bean.VersionInfo;
import com.valvivo.kindergaten.jni.ImageBlur;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.receive.AppEvent;
import com.valvivo.kindergaten.service.PushIntentService;
import com.valvivo.kindergaten.util.AppConfig;
import com.valvivo.kindergaten.util.ImageUtil;
import com.valvivo.kindergaten.util.LogErrorFollowing;
import com.valvivo.kindergaten.util.MediaUtil;
import com.valvivo.kindergaten.util.NetSpeedhelper;
import com.valvivo.kindergaten.util.NetworkMonitor;
import com.valvivo.kindergaten.util.ScreenSizeHolder;
import com.valvivo.kindergaten.util.SharedPreferencesHelper;
import com.valvivo.start.SignedIn;
import com.valvivo.stubserver.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlatformTest {
    /**
     * The stub server from SignedIn.begin; tests put files into it and read back through data what
     * the app sent.
     */
    private StubServer server;
    private Context app;

    @Before
    public void signIn() throws Exception {
        // RuntimeEnvironment gives the Application that Robolectric created for this test.
        app = RuntimeEnvironment.getApplication();
        server = SignedIn.begin(app);
    }

    public static class Events {
        final List<Integer> types = new ArrayList<>();

        @Subscribe
        public void on(AppEvent e) {
            types.add(e.getType());
        }
    }

    @Test
    public void startRegistersPushAndPushAsksTheHomeTabToFetch() throws Exception {
        // Setting up MainActivity runs the start-up work that this test then checks in the stored
        // preferences and the static screen width.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The push app id the app registers with must end up in the "mipush" preferences file.
        assertEquals("YOUR_MI_PUSH_APP_ID", app.getSharedPreferences("mipush", Context.MODE_PRIVATE).getString("app_id", null));
        assertTrue(ScreenSizeHolder.screenWidth > 0);

        Events events = new Events();
        EventBus.getDefault().register(events);
        // mNewNum is static and may still hold a count from earlier code, so it is zeroed to make
        // the expected 1 come from this one push.
        PushIntentService.mNewNum = 0;
        // onStart hands an empty intent to a created service, the way the platform delivers work
        // to it.
        Robolectric.buildIntentService(PushIntentService.class).create().get().onStart(new Intent(), 1);
        // Idling the main looper runs anything the service has posted there before the wait
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        // The push has to lead to an AppEvent of type 20 on the bus; the wait ends as soon as the
        // recorder has seen it.
        assertTrue(SignedIn.waitUntil(() -> events.types.contains(20)));
        assertEquals(1, PushIntentService.mNewNum);
        // Unregistering stops the recorder from collecting events in later tests.
        EventBus.getDefault().unregister(events);
    }

    @Test
    public void weChatReceiverRegistersTheApp() {
        // setPackage limits delivery to this app's receivers, and idling the main looper runs the
        // receiver before the stored value is read.
        app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WECHAT_APP_ID_PLACEHOLDER", app.getSharedPreferences("wechat", Context.MODE_PRIVATE).getString("registered", null));
    }

    @Test
    public void errorLogIsUploadedBetween2And100KbAndDroppedPast1Mb() throws Exception {
        // The file is deleted first so that only lines written by this test count toward its size.
        File log = new File(LogErrorFollowing.DEFAULT_LOG_FILE_DIR + "/errorlog");
        log.delete();
        // Each message is about 52 UTF-8 bytes (9 for the three Chinese characters, 40 digits, the
        // index and two spaces), so 40 of them already pass the 2048-byte lower bound before
        // anything the logger adds.
        for (int i = 0; i < 40; i++) {
            LogErrorFollowing.e("PlatformTest", "出错了 " + i + " 0123456789012345678901234567890123456789");
        }
        LogErrorFollowing.w("PlatformTest", "last line");
        byte[] written = Files.readAllBytes(log.toPath());
        // Finding the last line in the file shows that the warning call writes to the same file as
        // the errors.
        assertTrue(written.length > 2048 && new String(written, "UTF-8").contains("last line"));
        LogErrorFollowing.update();
        // The upload runs in the background, and the file disappears once it has been sent.
        assertTrue(SignedIn.waitUntil(() -> !log.exists()));
        // The server must have received exactly the bytes that were on disk.
        assertArrayEquals(written, server.data.logFiles.get(0));

        try (FileOutputStream out = new FileOutputStream(log)) {
            // 1024 × 1024 + 1 = 1,048,577 bytes, one byte past a mebibyte.
            out.write(new byte[1024 * 1024 + 1]);
        }
        LogErrorFollowing.update();
        // This is checked right after update, with no wait, so an oversized file is gone before
        // update returns, and the server still holds only the first upload.
        assertFalse(log.exists());
        assertEquals(1, server.data.logFiles.size());
    }

    @Test
    public void requestFailsOverToTheNextGatewayAndReportsTheError() throws Exception {
        int closed;
        // Binding port 0 lets the system pick a free port; once the socket is closed nothing
        // listens there, so a connection to it is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        String dead = "http://127.0.0.1:" + closed + "/gw/";
        // The dead gateway is listed first, so the request has to fail there and move on to the
        // stub server's gateway.
        AppConfig.sgs_MainUrl = new ArrayList<>(Arrays.asList(dead, server.url() + "gw/"));
        List<Object> answers = new ArrayList<>();
        AppServer.getInstance().getVersionInfo((code, msg, obj) -> answers.add(obj));
        assertTrue(SignedIn.waitUntil(() -> !answers.isEmpty()));
        // The answer from the second gateway reaches the callback as a VersionInfo with build 1.
        assertEquals(1, ((VersionInfo) answers.get(0)).getBuild());
        // The gateway that worked is remembered both in preferences and in AppContext.
        assertEquals(server.url() + "gw/", SharedPreferencesHelper.getInstance(app).getString("maingateway", null));
        assertEquals(server.url() + "gw/", AppContext.getInstance().getMainGateWay());
        // The error report for the dead gateway carries the request URL percent-encoded, with
        // "%2F" for each slash: for port 54321 it contains "54321%2Fgw%2Fpub%2Fgetversion".
        assertTrue(server.data.errorLogs.get(0).get("callstack").contains(closed + "%2Fgw%2Fpub%2Fgetversion"));
    }

    @Test
    public void blurAveragesNeighboursAndRadiusZeroKeepsPixels() {
        // A 4×4 black image with one white pixel at index 5, which is column 1 of row 1.
        int[] pixels = new int[16];
        Arrays.fill(pixels, Color.BLACK);
        pixels[5] = Color.WHITE;
        int[] same = pixels.clone();
        // Radius 0 must leave the array unchanged, which is checked against the untouched copy.
        ImageBlur.blurIntArray(same, 4, 4, 0);
        assertArrayEquals(pixels, same);
        // Radius 1 averages each pixel's 3×3 window, cut to the image's edges; the expected values
        // show that fractions are dropped: 255 / 9 = 28.3 gives 28, and 255 / 4 = 63.75 gives 63,
        // not 64.
        ImageBlur.blurIntArray(pixels, 4, 4, 1);
        assertEquals(Color.rgb(28, 28, 28), pixels[5]); // 255 / 9
        assertEquals(Color.rgb(63, 63, 63), pixels[0]); // at the edge only the pixels inside count: 255 / 2 / 2
        // The window around index 15 covers only columns and rows 2 to 3, which does not include
        // the white pixel, so it stays black.
        assertEquals(Color.BLACK, pixels[15]);

        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        // Pixel (1, 1) of the bitmap is the same place as index 5 of the array, so the bitmap
        // version must give the same average.
        bitmap.setPixel(1, 1, Color.WHITE);
        ImageBlur.blurBitMap(bitmap, 0);
        assertEquals(Color.WHITE, bitmap.getPixel(1, 1));
        ImageBlur.blurBitMap(bitmap, 1);
        assertEquals(Color.rgb(28, 28, 28), bitmap.getPixel(1, 1));
    }

    @Test
    public void imageHelpersLoadAServedFile() throws Exception {
        Bitmap red = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The stub server serves the PNG bytes under files/red.png.
        server.files.put("red.png", png.toByteArray());
        // The 400-pixel screen width is the base that the width-fitting loader scales from.
        ScreenSizeHolder.setScreenSize(400, 800);
        // The loader is a singleton that outlives each test's Application: start it on this one.
        ImageLoader.getInstance().destroy();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().visible().get();
        FrameLayout parent = new FrameLayout(screen);
        ImageView uil = new ImageView(screen);
        ImageView fit = new ImageView(screen);
        parent.addView(uil);
        parent.addView(fit, new FrameLayout.LayoutParams(100, 100));
        screen.setContentView(parent);
        ImageUtil.asyncLoadImage(server.url() + "files/red.png", uil, 2);
        // A factor of 0.5 on the 400-pixel screen gives a width of 200, and the 20×10 image's 2:1
        // ratio gives a height of 100, replacing the 100×100 layout params set above.
        ImageUtil.asyncLoadFitImageByWidth(server.url() + "files/red.png", fit, 0.5, null);
        assertTrue(SignedIn.waitUntil(() -> fit.getLayoutParams().width == 200));
        assertEquals(100, fit.getLayoutParams().height);
        // The directly loaded view ends up with the served image at its own 20-pixel width.
        assertTrue(SignedIn.waitUntil(() -> uil.getDrawable() != null && uil.getDrawable().getIntrinsicWidth() == 20));

        MediaUtil.checkMedia("/sdcard/DCIM/a.jpg");
        // The first broadcast the application sent must be the media scan request, naming the same
        // path as a file URI.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file:///sdcard/DCIM/a.jpg", scan.getDataString());
    }

    @Test
    public void netSpeedIsReportedEachSecond() throws Exception {
        List<String> speeds = new ArrayList<>();
        // The handler runs on the main looper and keeps only messages carrying the code the speed
        // helper sends, whose obj is the formatted speed.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1118481) {
                    speeds.add((String) msg.obj);
                }
            }
        };
        NetSpeedhelper helper = new NetSpeedhelper();
        helper.catchNetSpeed(app, handler);
        // Two reports show that sampling repeats rather than firing once.
        assertTrue(SignedIn.waitUntil(() -> speeds.size() >= 2));
        // Stopping the helper ends its repeated reports before the test finishes.
        helper.stopNetSpeed();
        // The expected form is an integer, possibly negative, followed by "kb/s", such as
        // "12kb/s".
        assertTrue(speeds.get(1).matches("-?\\d+kb/s"));
    }

    @Test
    public void networkListenersHearConnectedThenDisconnected() {
        List<String> heard = new ArrayList<>();
        NetworkMonitor.OnNetworkChangedListener listener = new NetworkMonitor.OnNetworkChangedListener() {
            @Override
            public void onNetworkConnected() {
                heard.add("on");
            }

            @Override
            public void onNetworkDisconnected() {
                heard.add("off");
            }
        };
        // Listeners are registered through NetworkMonitor's static methods, so this one is removed
        // before the assertion to keep it out of later tests.
        NetworkMonitor.addListener(listener);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The first broadcast sees Robolectric's default active network and reports it as
        // connected.
        new NetworkMonitor.NetworkReceiver().onReceive(app, change);
        // With the active network set to null, the second broadcast is reported as a
        // disconnection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new NetworkMonitor.NetworkReceiver().onReceive(app, change);
        NetworkMonitor.removeListener(listener);
        // Exactly one "on" followed by one "off" shows that each broadcast produced one call, in
        // order.
        assertEquals(Arrays.asList("on", "off"), heard);
    }

    @Test
    public void adsShowTitleAndBackgroundColour() {
        Ads ad = new Ads();
        ad.setTitle("亲子活动报名");
        // Colour index 3 must select R.color.ads_bg_color3.
        ad.setBgcolor(3);
        // getView is called with no recycled view and no parent, so the adapter has to build a
        // fresh row.
        View row = new AdsAdapter(app, new Ads[]{ad}).getView(0, null, null);
        assertEquals("亲子活动报名", ((TextView) row.findViewById(R.id.tv_ads_title)).getText().toString());
        assertEquals(app.getResources().getColor(R.color.ads_bg_color3),
                ((android.graphics.drawable.ColorDrawable) row.findViewById(R.id.rl_bg_ads).getBackground()).getColor());
    }
}
