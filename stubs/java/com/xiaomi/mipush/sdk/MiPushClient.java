// Plain stand-in for Xiaomi push (a device service, not served by any registry): registering keeps
// the app id and a registration id in the app's preferences "mipush", as a registered phone would.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.UUID;

public class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
        context.getSharedPreferences("mipush", Context.MODE_PRIVATE).edit()
                .putString("app_id", appId)
                .putString("reg_id", UUID.randomUUID().toString())
                .apply();
    }
}
