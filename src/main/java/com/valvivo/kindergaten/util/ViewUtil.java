/*
 * One shared instance offers a call that opens the system video recorder; the result comes back to
 * the calling activity's onActivityResult with the given request code.
 */
package com.valvivo.kindergaten.util;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * 界面工具：打开录像
 */
public class ViewUtil {
	private static final ViewUtil instance = new ViewUtil();

	public static ViewUtil getInstance() {
		return instance;
	}

	/** 打开手机的录像，结果回到 requestCode */
	public void startRecordActivity(Activity activity, int requestCode) {
		// No output location is put in the intent, so the recording app decides where the video
		// goes. If no app handles the action, startActivityForResult throws
		// ActivityNotFoundException.
		activity.startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), requestCode);
	}
}
