/*
 * Registers the app with the WeChat SDK on every broadcast this receiver gets. It creates a fresh
 * IWXAPI from the receiving context each time, and the app id is given to registerApp rather than
 * to the factory.
 */
package com.valvivo.kindergaten.pay.wechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        final IWXAPI api = WXAPIFactory.createWXAPI(context, null);

// 将该app注册到微信
        api.registerApp("WECHAT_APP_ID_PLACEHOLDER");
    }

}
