/*
 * Base fragment that passes toasts, dialogs, loading-dialog cancel and animated navigation to its
 * host activity. It adds a view lookup and a UI-thread runner that skips work once the fragment is
 * detached. It also declares an empty EventBus main-thread handler for AppEvent.
 */
package com.valvivo.kindergaten.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.receive.AppEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 所有Fragment的基类：对话框和跳转交给所在的 BaseActivity
 */
public class BaseFragment extends Fragment {
	protected AppContext appcontext = AppContext.getInstance();

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(AppEvent event) {
	}

	private BaseActivity base() {
		// The cast throws ClassCastException if the host is not a BaseActivity. When the fragment
		// is detached, getActivity is null and the delegating methods throw NullPointerException.
		return (BaseActivity) getActivity();
	}

	public View findViewById(int id) {
		// getView is null before the view is created and after it is destroyed, so calls at those
		// times throw NullPointerException.
		return getView().findViewById(id);
	}

	/** 在主线程运行；已离开界面时不再运行 */
	public void runOnUiThread(Runnable r) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(r);
		}
	}

	public void showToast(String text) {
		base().showToast(text);
	}

	public void showDialog(String title, String message, String okText, DialogInterface.OnClickListener ok) {
		base().showDialog(title, message, okText, ok);
	}

	public void showDialog(String title, String message, String okText, String cancelText,
			DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		base().showDialog(title, message, okText, cancelText, ok, cancel);
	}

	public void cancelCircleLoadingDialog() {
		base().cancelCircleLoadingDialog();
	}

	public void startAnimActivity(Class<?> cls) {
		base().startAnimActivity(cls);
	}

	public void startAnimActivity(Class<?> cls, Bundle bundle) {
		base().startAnimActivity(cls, bundle);
	}
}
