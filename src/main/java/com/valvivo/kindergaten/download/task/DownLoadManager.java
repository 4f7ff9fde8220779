/*
 * Keeps the download tasks of one user at a time. The constructor reads the last user id from the
 * UserInfo preferences, points FileHelper at that user's folders, and rebuilds a DownLoader for
 * each saved row without starting it. All tasks share one pool of three threads, so at most three
 * download together and the rest wait in the queue. Changing user stops the current tasks, saves
 * the new id and rebuilds the list. Breakpoint support and the shared listener are pushed into
 * each task, the listener under the key "public".
 */
package com.valvivo.kindergaten.download.task;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvivo.kindergaten.download.bean.SQLDownLoadInfo;
import com.valvivo.kindergaten.download.bean.TaskInfo;
import com.valvivo.kindergaten.download.dbcontrol.DataKeeper;
import com.valvivo.kindergaten.download.dbcontrol.FileHelper;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 当前用户的下载任务：在线程池里下载，任务和进度存在数据库，换用户或重启后读回
 */
public class DownLoadManager {
	private static final int MAX_DOWNLOADING_TASK = 3;
	private final Context mycontext;
	/**
	 * Core and maximum size are both three, with an unbounded queue, so extra tasks wait instead
	 * of adding threads.
	 */
	private final ThreadPoolExecutor pool = new ThreadPoolExecutor(MAX_DOWNLOADING_TASK, MAX_DOWNLOADING_TASK, 0,
			TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	private final SharedPreferences sharedPreferences;
	private ArrayList<DownLoader> taskList = new ArrayList<DownLoader>();
	private boolean isSupportBreakpoint = false;
	private String userID;
	private DownLoadListener alltasklistener;

	public DownLoadManager(Context context) {
		mycontext = context;
		sharedPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		userID = sharedPreferences.getString("UserID", "timetree");
		FileHelper.setUserID(userID);
		recoverData(userID);
	}

	/** 读回用户的任务，不开始 */
	private void recoverData(String userid) {
		// A new list replaces the old one, dropping the previous user's tasks from memory.
		taskList = new ArrayList<DownLoader>();
		for (SQLDownLoadInfo info : new DataKeeper(mycontext).getUserDownLoadInfo(userid)) {
			// false marks a recovered task, so DownLoader does not insert its row again.
			DownLoader task = new DownLoader(mycontext, info, pool, isSupportBreakpoint, false);
			task.setDownLodListener("public", alltasklistener);
			taskList.add(task);
		}
	}

	public void setSupportBreakpoint(boolean boo) {
		isSupportBreakpoint = boo;
		for (DownLoader task : taskList) {
			task.setSupportBreakpoint(boo);
		}
	}

	/** 切换用户并读回他的任务 */
	public void changeUser(String id) {
		// The same id does nothing, so running tasks keep going.
		if (!id.equals(userID)) {
			for (DownLoader task : taskList) {
				task.stop();
			}
			userID = id;
			// Saved so the next construction restores this user.
			sharedPreferences.edit().putString("UserID", id).apply();
			FileHelper.setUserID(id);
			recoverData(id);
		}
	}

	public String getUserID() {
		return userID;
	}

	/**
	 * 增加并开始一个下载任务：返回 1；同一任务已存在时返回 -1
	 */
	public int addTask(String taskID, String url, String fileName) {
		// Duplicates are found only among this user's loaded tasks, and the check runs before any
		// row is written.
		for (DownLoader task : taskList) {
			if (task.getTaskID().equals(taskID)) {
				return -1;
			}
		}
		SQLDownLoadInfo info = new SQLDownLoadInfo();
		info.setUserID(userID);
		info.setTaskID(taskID);
		info.setUrl(url);
		info.setFileName(fileName);
		info.setFilePath(FileHelper.getFileDefaultPath());
		// true makes DownLoader insert the row at once, before the download begins.
		DownLoader task = new DownLoader(mycontext, info, pool, isSupportBreakpoint, true);
		task.setDownLodListener("public", alltasklistener);
		taskList.add(task);
		task.start();
		return 1;
	}

	public void deleteTask(String taskID) {
		DownLoader task = find(taskID);
		if (task != null) {
			task.destroy();
			taskList.remove(task);
		}
	}

	public ArrayList<TaskInfo> getAllTask() {
		ArrayList<TaskInfo> list = new ArrayList<TaskInfo>();
		for (DownLoader task : taskList) {
			SQLDownLoadInfo info = task.getSQLDownLoadInfo();
			TaskInfo taskinfo = new TaskInfo();
			taskinfo.setTaskID(info.getTaskID());
			taskinfo.setFileName(info.getFileName());
			taskinfo.setOnDownloading(task.isDownLoading());
			taskinfo.setFileSize(info.getFileSize());
			taskinfo.setDownFileSize(info.getDownloadSize());
			list.add(taskinfo);
		}
		return list;
	}

	public void startTask(String taskID) {
		DownLoader task = find(taskID);
		if (task != null) {
			task.start();
		}
	}

	public void stopTask(String taskID) {
		DownLoader task = find(taskID);
		if (task != null) {
			task.stop();
		}
	}

	public void setAllTaskListener(DownLoadListener listener) {
		alltasklistener = listener;
		for (DownLoader task : taskList) {
			task.setDownLodListener("public", listener);
		}
	}

	private DownLoader find(String taskID) {
		for (DownLoader task : taskList) {
			if (task.getTaskID().equals(taskID)) {
				return task;
			}
		}
		return null;
	}
}
