/*
 * Base activity for the screens that extend it, sharing toasts, dialogs, a back button and
 * activity launching. On create it caches the AppContext and registers with AppManager; on destroy
 * it closes both of its dialogs and unregisters. It keeps two independent progress dialogs, a
 * user-cancelable loading dialog and a progress dialog whose message can show a percentage. Each
 * show call first dismisses the dialog of the same kind, so at most one of each is open. The
 * showDialog overloads each build an AlertDialog and differ only in the buttons, list or view they
 * add.
 */
package com.valvivo.kindergaten;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.valvivo.kindergaten.receive.AppEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 所有Activity的基类：提示、对话框、加载框、跳转
 */
public class BaseActivity extends Activity {
	protected AppContext appcontext;
	private ProgressDialog loadingDialog;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appcontext = AppContext.getInstance();
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		// Both dialogs are dismissed before the activity goes away, so none is left showing over a
		// destroyed window.
		cancelLoadingDialog();
		dismissProgressLoadingDialog();
		AppManager.getAppManager().removeActivity(this);
		super.onDestroy();
	}

	/**
	 * Empty handler that subclasses can override to receive AppEvent on the main thread; the
	 * annotation lets EventBus find it for any activity that registers.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(AppEvent event) {
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void showCenterToast(String text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public void showLoadingDialog(String text) {
		cancelLoadingDialog();
		// The last two arguments make the dialog indeterminate and let the user cancel it.
		loadingDialog = ProgressDialog.show(this, null, text, true, true);
	}

	public void cancelLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog = null;
	}

	public void cancelCircleLoadingDialog() {
		cancelLoadingDialog();
	}

	public void showProgressLoadingDialog(String text) {
		dismissProgressLoadingDialog();
		// Unlike the loading dialog, this one cannot be cancelled by the user; the boolean
		// overload lets the caller choose.
		progressDialog = ProgressDialog.show(this, null, text, true, false);
	}

	public void showProgressLoadingDialog(boolean cancelable) {
		dismissProgressLoadingDialog();
		progressDialog = ProgressDialog.show(this, null, "请稍候...", true, cancelable);
	}

	/** 进度框上显示百分比 */
	public void setLoadingProgress(int percent) {
		// Does nothing unless a progress dialog is open, and it replaces the text the dialog was
		// shown with; for example, 42 makes the message end in "42%".
		if (progressDialog != null) {
			progressDialog.setMessage("处理中 " + percent + "%");
		}
	}

	/**
	 * Only reaches the dialog open now; each show call creates a new dialog without the listener,
	 * so call this after showing it.
	 */
	public void setProgressLoadingCancelListener(DialogInterface.OnCancelListener l) {
		if (progressDialog != null) {
			progressDialog.setOnCancelListener(l);
		}
	}

	public void dismissProgressLoadingDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	public void showDialog(String title, String message, DialogInterface.OnClickListener ok) {
		// Passes the fixed confirm label and goes through the static overload, whose cancel button
		// only closes the dialog.
		showDialog(this, title, message, "确定", ok);
	}

	public void showDialog(String title, String message, String okText, DialogInterface.OnClickListener ok) {
		showDialog(this, title, message, okText, ok);
	}

	public void showDialog(String title, String message, String okText, String cancelText,
			DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		// Both buttons dismiss the dialog after calling their listener; a null listener just
		// closes it.
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(okText, ok)
				.setNegativeButton(cancelText, cancel).show();
	}

	public void showDialog(String title, String message, String okText, DialogInterface.OnClickListener ok,
			DialogInterface.OnClickListener cancel) {
		showDialog(title, message, okText, "取消", ok, cancel);
	}

	/** 是、否 */
	public void showDialog(String title, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		// Yes/no prompt with a title and no message body.
		new AlertDialog.Builder(this).setTitle(title).setPositiveButton("是", ok).setNegativeButton("否", cancel).show();
	}

	public void showDialog(String title, String[] items, DialogInterface.OnClickListener l) {
		// Tapping an item calls l with its index and closes the dialog.
		new AlertDialog.Builder(this).setTitle(title).setItems(items, l).show();
	}

	/** 单选：checked 为当前选中项 */
	public void showDialog(String title, String[] items, DialogInterface.OnClickListener l, int checked) {
		// Tapping an item reports its index to l but does not close the dialog, so l must dismiss
		// it if needed.
		new AlertDialog.Builder(this).setTitle(title).setSingleChoiceItems(items, checked, l).show();
	}

	public void showDialog(String title, View view, DialogInterface.OnClickListener ok) {
		// The cancel button has no listener and only closes the dialog.
		new AlertDialog.Builder(this).setTitle(title).setView(view).setPositiveButton("确定", ok)
				.setNegativeButton("取消", null).show();
	}

	public void showDialogs(String title, EditText et, DialogInterface.OnClickListener ok) {
		// Same as the view overload, with the EditText as the dialog body.
		showDialog(title, et, ok);
	}

	public void showDialogItems(CharSequence[] items, String title, DialogInterface.OnClickListener l) {
		// Same as the String[] list overload, but it takes any CharSequence items and puts the
		// title second.
		new AlertDialog.Builder(this).setTitle(title).setItems(items, l).show();
	}

	/** 提示框：确定、取消 */
	public static void showDialog(Context context, String title, String message, String okText,
			DialogInterface.OnClickListener ok) {
		// Static so that code holding only a Context can show the same confirm dialog; the cancel
		// button closes it with no callback.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(okText, ok)
				.setNegativeButton("取消", null).show();
	}

	/** 顶部的返回按钮：显示，点击关闭本页 */
	protected void showBackButton() {
		// Call only after setContentView with a layout that contains left_btn.
		View back = findViewById(R.id.left_btn);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void hideSoftInputView() {
		// With no focused view there is no window token to hide the keyboard from, so nothing
		// happens.
		View focus = getCurrentFocus();
		if (focus != null) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void startAnimActivity(Class<?> cls) {
		startAnimActivity(cls, null);
	}

	public void startAnimActivity(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(this, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}
}
