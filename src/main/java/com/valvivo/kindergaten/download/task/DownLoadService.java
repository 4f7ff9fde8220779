/*
 * Service that builds the shared DownLoadManager in onCreate and hands it out through a static
 * getter, which returns null until the service has been created; binding returns no binder.
 */
package com.valvivo.kindergaten.download.task;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 下载服务：持有下载管理器
 */
public class DownLoadService extends Service {
	private static DownLoadManager downLoadManager;

	public static DownLoadManager getDownLoadManager() {
		return downLoadManager;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		downLoadManager = new DownLoadManager(getApplicationContext());
	}
}
