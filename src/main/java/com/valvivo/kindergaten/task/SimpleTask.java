/*
 * Runs doInBackground on a shared cached thread pool, then delivers its result to onPostExecute on
 * the main thread. Each execute call runs the work again. An exception thrown by doInBackground
 * ends the task before onPostExecute.
 */
package com.valvivo.kindergaten.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务：doInBackground 在线程池，onPostExecute 在主线程
 */
public abstract class SimpleTask<T> {
	private static final ExecutorService POOL = Executors.newCachedThreadPool();
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	protected abstract T doInBackground();

	protected void onPostExecute(T result) {
	}

	public void execute() {
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				final T result = doInBackground();
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
	}
}
