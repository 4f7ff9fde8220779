/*
 * Builds an alert with a title, a message and a positive button, plus a "取消" negative button when
 * hasCancel is set; cancelable decides whether back closes it. A button without a listener just
 * dismisses the dialog. SetOnSuccessListener replaces the positive button with one of the same
 * text that calls the listener, so it has to come before show, which creates the dialog from the
 * builder's current state.
 */
package com.valvivo.kindergaten.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 提示框：标题、内容和确定按钮，hasCancel 时有取消按钮
 */
public class DialogTips {
	private final AlertDialog.Builder builder;
	/**
	 * Kept so the positive button can be set again with a listener under the same label.
	 */
	private final String buttonText;

	public DialogTips(Context context, String title, String message, String buttonText, boolean hasCancel, boolean cancelable) {
		this.buttonText = buttonText;
		builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable)
				.setPositiveButton(buttonText, null);
		if (hasCancel) {
			builder.setNegativeButton("取消", null);
		}
	}

	public void SetOnSuccessListener(DialogInterface.OnClickListener listener) {
		builder.setPositiveButton(buttonText, listener);
	}

	public void show() {
		builder.show();
	}
}
