/*
 * Wraps one CC video uploader per binding. onBind builds the VideoInfo from the intent extras and
 * the signed-in user id, creates the Uploader for AppConfig.CC_UPLOAD_URL, and registers for
 * EventBus events. The client then drives it through the returned UploadBinder, where upload
 * starts it and cancel stops it. The listener turns uploader callbacks into events: progress
 * percent as 35, failure as 36, and finish as 40 and then 43. An AppEvent 38 resumes the uploader,
 * and onDestroy cancels it and unregisters.
 */
package com.valvivo.kindergaten.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.bokecc.sdk.mobile.exception.DreamwinException;
import com.bokecc.sdk.mobile.upload.UploadListener;
import com.bokecc.sdk.mobile.upload.Uploader;
import com.bokecc.sdk.mobile.upload.VideoInfo;
import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.receive.AppEvent;
import com.valvivo.kindergaten.util.AppConfig;
import com.valvivo.kindergaten.util.UtilsLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.HashMap;
import java.util.Map;

/**
 * 上传班级视频：绑定时带 title、tag、desc、filePath、categoryid；进度发 AppEvent 35，失败 36，
 * 完成 40，服务器列出新视频后 43；收到 38 时重试
 */
public class UploadClassVideosService extends Service {
	private static final String TAG = "UploadClassVideosService";
	private final UploadBinder binder = new UploadBinder();
	private Uploader uploader;

	@Override
	public IBinder onBind(Intent intent) {
		VideoInfo info = new VideoInfo();
		info.setTitle(intent.getStringExtra("title"));
		info.setTags(intent.getStringExtra("tag"));
		info.setDescription(intent.getStringExtra("desc"));
		info.setFilePath(intent.getStringExtra("filePath"));
		info.setCategoryId(intent.getStringExtra("categoryid"));
		info.setUserId("" + AppContext.getInstance().getAccountInfo().getUid());
		// Each bind replaces the uploader, and the UploadBinder methods use whatever this line
		// created, so they need onBind to have run first.
		uploader = new Uploader(info, AppConfig.CC_UPLOAD_URL);
		uploader.setUploadListener(uploadListener);
		// The isRegistered check keeps a second bind from registering the same subscriber twice,
		// which EventBus rejects with an exception.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		return binder;
	}

	private static void post(AppEvent event) {
		EventBus.getDefault().post(event);
	}

	private final UploadListener uploadListener = new UploadListener() {
		@Override
		public void handleProcess(long uploadSize, long totalSize, String videoId) {
			Map<Object, Object> params = new HashMap<Object, Object>();
			params.put("entent_param_type", "video");
			// The percent is computed in long before the int cast. For example, 5,000,000 of
			// 20,000,000 bytes gives 500,000,000 / 20,000,000 = 25. A zero total yields 0 instead
			// of dividing by zero.
			params.put("event_param_progress", (int) (totalSize == 0 ? 0 : uploadSize * 100 / totalSize));
			post(new AppEvent(35, params));
		}

		@Override
		public void handleException(DreamwinException exception, int code) {
			UtilsLog.e(TAG, "upload failed: " + exception.getMessage());
			post(new AppEvent(36));
		}

		@Override
		public void handleStatus(VideoInfo videoInfo, int status) {
			if (status == Uploader.FINISH) {
				post(new AppEvent(40));
				// Only the FINISH status is forwarded, and 40 always goes out before 43.
				post(new AppEvent(43));
			}
		}

		@Override
		public void handleCancel(String videoId) {
			UtilsLog.i(TAG, "upload cancelled");
		}
	};

	/** 38：重试 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(AppEvent event) {
		// The null check covers an event 38 that arrives before any bind has created an uploader.
		if (event.getType() == 38 && uploader != null) {
			uploader.resume();
		}
	}

	public class UploadBinder extends Binder {
		public void upload() {
			uploader.start();
		}

		public void cancel() {
			uploader.cancel();
		}
	}

	@Override
	public void onDestroy() {
		if (uploader != null) {
			uploader.cancel();
		}
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		super.onDestroy();
	}
}
