// The host's part of the start: runs the stand-in server and leaves the phone as the missing login
// screen would, signed in with the home menus that the account's settings bring.
package com.valvivo.start;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valvivo.kindergaten.bean.CustomBean;
import com.valvivo.kindergaten.bean.MainUrlBean;
import com.valvivo.kindergaten.db.DbHelper;
import com.valvivo.kindergaten.util.AppConfig;
import com.valvivo.kindergaten.util.SharedPreferencesHelper;
import com.valvivo.stubserver.Kindergarten;
import com.valvivo.stubserver.StubServer;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class SignedIn {
    private static StubServer server;

    /** Starts a new stand-in server on a free port, points the app's settings at it and signs in. */
    public static StubServer begin(Context context) throws Exception {
        if (server != null) {
            server.stop();
        }
        // A new process has a new event bus: screens left over from an earlier run hear nothing.
        java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        server = new StubServer();
        AppConfig.setServer(server.start(0));
        SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance(context);
        sp.setInt("uid", Kindergarten.UID);
        sp.setString("login_defaul_account", "13800000001");
        sp.setInt("kid", Kindergarten.KID);
        sp.setInt("cid", 11);
        sp.setString("cname", "大一班");
        sp.setInt("role", 1);
        sp.setInt("relationship", 0);
        sp.setString("realname", "王老师");
        sp.setString("bindingphone", "13800000001");
        String[][] menus = {{"1", "园所动态", server.url() + "h5/news", "menu1.png"}, {"2", "班级圈", "", "menu2.png"},
                {"3", "成长档案", "", "menu3.png"}, {"1", "评估", "index.html", "menu4.png"}};
        for (String[] m : menus) {
            CustomBean menu = new CustomBean();
            menu.setCustomname("menus");
            menu.setType(Integer.parseInt(m[0]));
            menu.setTitle(m[1]);
            menu.setUrl(m[2]);
            menu.setIco(server.url() + "files/art/" + m[3]);
            DbHelper.getDB(context).save(menu);
        }
        CustomBean reward = new CustomBean();
        reward.setCustomname("reward");
        reward.setTitle("开心领红包");
        reward.setUrl(server.url() + "h5/reward");
        DbHelper.getDB(context).save(reward);
        MainUrlBean urls = new MainUrlBean();
        urls.setSend_notice_url(server.url() + "h5/notice?uid={uid}");
        DbHelper.getDB(context).save(urls);
        return server;
    }

    /** Android's part of startService: creates and starts each service that the app has asked for. */
    public static void startServices(Application app) throws ClassNotFoundException {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, started).create().startCommand(0, 1);
        }
    }

    /** Lets the main thread run until the condition holds, for at most ten seconds. */
    public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
