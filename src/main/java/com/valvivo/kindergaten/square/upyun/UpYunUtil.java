/*
 * Uploads single files to UpYun by form post, each on its own new thread. upload builds a dated
 * save path with a hashed name, signs a policy for it, posts the file, and builds the public
 * address from the JSON reply. Results go out on EventBus: type 4 posts the address as event 63,
 * any other type adds to count and posts 62, and any failure posts 46. setImgListSize resets count
 * for a new batch, and getCount reports how many uploads have succeeded since then.
 */
package com.valvivo.kindergaten.square.upyun;

import com.valvivo.kindergaten.receive.AppEvent;
import com.valvivo.kindergaten.upyun.UpYunException;
import com.valvivo.kindergaten.upyun.UpYunUtils;
import com.valvivo.kindergaten.util.AppConfig;
import com.valvivo.kindergaten.util.AppUtils;
import com.valvivo.kindergaten.util.UtilsLog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 发帖的图片和音频传到又拍云：每张图片成功后发 AppEvent 62（square_image_upyun_urls），
 * 音频发 63（square_audio_upyun_url），失败发 46
 */
public class UpYunUtil {
	private static final OkHttpClient client = new OkHttpClient();
	private final int type;
	/**
	 * volatile so that a reader on another thread sees the value written by the upload threads.
	 */
	private volatile int count;

	public UpYunUtil(int type) {
		this.type = type;
	}

	/** 开始一组图片：已上传数清零 */
	public void setImgListSize() {
		count = 0;
	}

	/** 已上传成功的张数 */
	public int getCount() {
		return count;
	}

	public void upload(final String path) {
		new Thread() {
			@Override
			public void run() {
				File file = new File(path);
				Calendar c = Calendar.getInstance();
				// The save path is year/month/day from the device clock, with the 0-based month
				// shifted to 1-based. Then come the MD5 of the path plus nanoTime and the original
				// extension with its dot. A file name without a dot makes substring throw, which
				// the catch turns into event 46.
				String saveKey = "/" + c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DATE) + "/"
						+ AppUtils.Md5(path + System.nanoTime()) + file.getName().substring(file.getName().lastIndexOf('.'));
				try {
					String policy = UpYunUtils.makePolicy(saveKey, AppConfig.EXPIRATION, AppConfig.UPYUN_BUCKET);
					RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
							.addFormDataPart("policy", policy)
							.addFormDataPart("signature", UpYunUtils.signature(policy + "&" + AppConfig.UPYUN_FORM_KEY))
							.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
							.build();
					try (Response response = client.newCall(new Request.Builder()
							.url(AppConfig.UPYUN_URL + AppConfig.UPYUN_BUCKET + "/").post(body).build()).execute()) {
						// A non-2xx reply is turned into an exception so that it takes the same
						// failure path as network errors.
						if (!response.isSuccessful()) {
							throw new UpYunException("HTTP " + response.code());
						}
						// The reply's url field is appended to the image host and bucket to form
						// the address sent in the event.
						String url = AppConfig.UPYUN_IMAGE_URL + AppConfig.UPYUN_BUCKET
								+ new JSONObject(response.body().string()).getString("url");
						Map<Object, Object> params = new HashMap<Object, Object>();
						if (type == 4) {
							params.put("square_audio_upyun_url", url);
							EventBus.getDefault().post(new AppEvent(63, params));
						} else {
							count++;
							params.put("square_image_upyun_urls", url);
							EventBus.getDefault().post(new AppEvent(62, params));
						}
					}
				} catch (Exception e) {
					UtilsLog.e("UpYunUtil", "upload " + path + " failed: " + e);
					EventBus.getDefault().post(new AppEvent(46));
				}
			}
		}.start();
	}
}
