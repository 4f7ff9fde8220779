/*
 * Registers the app with the Xiaomi push service through one shared static instance: connect keeps
 * the Application and passes it, with the app ID and key, to MiPushClient.registerPush.
 */
package com.valvivo.Push.Xiaomi;

import android.app.Application;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushClient;

public class MiPushAgent {

	Application application;

	static MiPushAgent instance = new MiPushAgent();

    public static MiPushAgent getInstance()
    {
    	return instance;
    }

    public void connect(Application application){
		this.application = application;

        //注册push服务
        if (shouldInit()) {
        	Log.e("mi_push","register push");
            String APP_ID = "YOUR_MI_PUSH_APP_ID";
            String APP_KEY = "YOUR_MI_PUSH_APP_KEY";

            MiPushClient.registerPush(application, APP_ID, APP_KEY);      
        }
	}


    /**
     * Always returns true, so every connect call registers again.
     */
    private boolean shouldInit() {

    	return true;
    }
}
