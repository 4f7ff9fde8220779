/*
 * Singleton stack of live activities: BaseActivity pushes each one on create and removes it on
 * destroy, so the top is the most recently added activity still alive.
 */
package com.valvivo.kindergaten;

import android.app.Activity;

import java.util.Stack;

/**
 * 应用程序Activity管理类
 */
public class AppManager {
	private static final AppManager instance = new AppManager();
	private final Stack<Activity> activityStack = new Stack<Activity>();

	public static AppManager getAppManager() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}

	public Activity currentActivity() {
		return activityStack.isEmpty() ? null : activityStack.lastElement();
	}

	public void finishActivity(Activity activity) {
		// Removes the activity before finishing it; the later removal in BaseActivity.onDestroy
		// then finds nothing, and Stack.remove just returns false.
		if (activity != null) {
			activityStack.remove(activity);
			activity.finish();
		}
	}
}
