/*
 * Android service that holds one UpLoadManager in a static field so other code can reach it
 * through getUpLoadManager. The manager is created in onCreate, rebuilt in onStart if it was
 * cleared, and stopped and cleared in onDestroy.
 */
package com.valvivo.kindergaten.upload.task;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class UpLoadNormalService extends Service {

	private static UpLoadManager upLoadManager;

	public UpLoadNormalService() {
		super();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is used by starting it.
		return null;
	}

	public static UpLoadManager getUpLoadManager() {
		return upLoadManager;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("DownLoadService", "onCreate");
		upLoadManager = new UpLoadManager(UpLoadNormalService.this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		upLoadManager.stopAllTask();
		// After this, getUpLoadManager returns null until the service is created again.
		upLoadManager = null;
	}

	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
		if (upLoadManager == null) {
			upLoadManager = new UpLoadManager(UpLoadNormalService.this);
		}
	}
}
