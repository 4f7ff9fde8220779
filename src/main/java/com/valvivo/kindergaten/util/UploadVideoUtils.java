/*
 * Uploads one video file to Qiniu storage and reports through EventBus. It posts AppEvent 45 with
 * progress, 37 with the resulting URL on success, and 46 on failure unless cancelled. Files above
 * 512 KB go up in 256 KB chunks, and the chunks done are recorded under chat/videobreak/ so an
 * interrupted upload can resume. cancel sets a volatile flag that the SDK polls through the
 * cancellation signal, and each new upload clears the flag first.
 */
package com.valvivo.kindergaten.util;

import android.os.Environment;
import android.util.Log;

import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.qinniu.common.Zone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.KeyGenerator;
import com.qiniu.android.storage.Recorder;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.storage.persistent.FileRecorder;
import com.valvivo.kindergaten.receive.AppEvent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UploadVideoUtils {
	private static volatile boolean isCancelled = false;

	public static void upload(final File file) {
		// The flag is cleared at the start, so a cancel made before this call does not stop the
		// new upload.
		isCancelled = false;
		// 分片上传记录保存目录
		String dirPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator + "chat/videobreak/";
		KeyGenerator keyGen;
		Recorder recorder = null;
		try {
			recorder = new FileRecorder(dirPath);
		} catch (IOException e) {
			e.printStackTrace();
			UtilsLog.e("UploadVideoUtils",
					"recorder new failed :" + e.getMessage());
			// When the recorder fails, the upload still goes ahead with a null recorder, so chunk
			// progress is not recorded.
		}

		keyGen = new KeyGenerator() {
			// The record key is the upload key, then "_._", then the file's absolute path
			// reversed; e.g. /a/b.mp4 becomes 4pm.b/a/, giving each file its own resume record.
			public String gen(String key, File file) { // 上传key
				StringBuffer sb = new StringBuffer(file.getAbsolutePath());
				return key + "_._" + sb.reverse();
			}
		};

		Configuration config = new Configuration.Builder().chunkSize(256 * 1024) // 分片上传时，每片的大小。
				// 默认256K
				.putThreshhold(512 * 1024) // 启用分片上传阀值。 默认512K
				.connectTimeout(10).responseTimeout(60) // 连接超时。默认10秒和响应超时。默认60秒
				.recorder(recorder, keyGen) // recorder分片上传时，已上传片记录器。默认null
				.zone(Zone.zone0) // 设置区域，指定不同区域的上传域名、备用域名、备用IP。
				.build();
		UploadManager uploadManager = new UploadManager(config);
		String key = null;

		// 以当前时间作为文件名
		final SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd-HH-mm-ss-SSS");
		String date = sDateFormat.format(new Date());
		// The key is A-timetree/ plus the current time down to the millisecond plus .mp4, so the
		// stored name does not depend on the local file name.
		key = "A-timetree/" + date + ".mp4";

		// The upload token is read from AppContext.QN_TOKEN as it stands at this call.
		String token = AppContext.getInstance().QN_TOKEN;
		uploadManager.put(file, key, token, new UpCompletionHandler() {
			@Override
			public void complete(String key, ResponseInfo info, JSONObject res) {
				if (info.isOK()) {
					Map<Object, Object> map = new HashMap<Object, Object>();
					// The public URL is AppConfig.VIDEO_CC_URL followed by the key, and it is sent
					// with event 37.
					map.put("square_video_cc_url", AppConfig.VIDEO_CC_URL
							+ key);
					EventBus.getDefault()
							.post(new AppEvent(37, map));
					UtilsLog.e("UploadVideoUtils", "qiniu上传完成，" + key + ",\r\n "
							+ info + ",\r\n " + res);
				} else {
					UtilsLog.e("UploadVideoUtils", "info is not ok :");
					// When the flag is set, the failure event is skipped, so a cancel is not
					// reported as an error.
					if (!isCancelled) {
						EventBus.getDefault().post(new AppEvent(46));
					}
				}
			}
		}, new UploadOptions(null, null, false,
				new UpProgressHandler() {
					@Override
					public void progress(String key, double percent) {
						UtilsLog.e("UploadVideoUtils", "qiniu上传进度： " + key + ": "
								+ percent);
						Map<Object, Object> map = new HashMap<Object, Object>();
						// percent runs from 0 to 1; e.g. 0.456 becomes 45 after truncation.
						map.put("square_post_progress", (int) (100 * percent));
						map.put("square_post_type", 3);
						EventBus.getDefault().post(
								new AppEvent(45, map));
					}
				}, new UpCancellationSignal() {
					@Override
					public boolean isCancelled() {
						return isCancelled;
					}
				}));
	}

	public static void cancel() {
		isCancelled = true;
		Log.i("qiniu", "取消上传");
	}
}
