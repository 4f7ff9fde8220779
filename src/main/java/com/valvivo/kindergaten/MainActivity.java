/*
 * Home activity. On create it records the screen size, connects push, runs
 * LogErrorFollowing.update, sets up the shared BackUploadManager with the account uid and upload
 * settings from AppConfig, and adds HomeFragement to the main content. A static Handler on the
 * main looper lets showErrorText post a long toast from any thread.
 */
package com.valvivo.kindergaten;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.valvivo.Push.YeyPushManager;
import com.valvivo.kindergaten.fragment.HomeFragement;
import com.valvivo.kindergaten.upload.BackUploads.Model.BackUploadManager;
import com.valvivo.kindergaten.util.AppConfig;
import com.valvivo.kindergaten.util.LogErrorFollowing;
import com.valvivo.kindergaten.util.ScreenSizeHolder;

/**
 * 主界面：首页
 */
public class MainActivity extends BaseActivity {
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ScreenSizeHolder.setScreenSize(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
		new YeyPushManager().connect(this);
		LogErrorFollowing.update();
		// 后台上传：当前帐号、又拍云空间和七牛地址来自设置
		BackUploadManager backUpload = BackUploadManager.getInstance();
		// Concatenating with an empty string turns the uid into a String; account info must
		// already be loaded here.
		backUpload.setUID("" + appcontext.getAccountInfo().getUid());
		backUpload.setAppName(this);
		backUpload.setUpyWithKeyBucket(AppConfig.UPYUN_BUCKET, AppConfig.UPYUN_FORM_KEY, AppConfig.UPYUN_URL_SUFFIX);
		backUpload.setQiniuWithDomain(AppConfig.QINIU_VIDEO_URL, AppConfig.QINIU_TOKEN_URL);
		// Done only on first creation; after a recreate the fragment manager restores the
		// fragment, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.main_content, new HomeFragement(), HomeFragement.TAG).commit();
		}
	}

	/** 把出错信息告诉用户，可在任何线程调用 */
	public static void showErrorText(final String text) {
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				// Uses the application context, so the toast does not depend on any activity still
				// being open.
				Toast.makeText(AppContext.getInstance(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
