// Plain stand-in for the WeChat SDK (not served by any registry): registering an app keeps its id
// in the app's preferences "wechat".
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                context.getSharedPreferences("wechat", Context.MODE_PRIVATE).edit().putString("registered", id).apply();
                return true;
            }
        };
    }
}
