package com.valvivo.kindergaten;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.valvivo.Push.YeyPushManager;
import com.valvivo.kindergaten.fragment.HomeFragement;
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
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.main_content, new HomeFragement(), HomeFragement.TAG).commit();
		}
	}

	/** 把出错信息告诉用户，可在任何线程调用 */
	public static void showErrorText(final String text) {
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AppContext.getInstance(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
