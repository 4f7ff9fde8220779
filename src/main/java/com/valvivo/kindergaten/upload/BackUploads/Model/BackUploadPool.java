/*
 * Runs one background thread that keeps picking an unfinished task from the task folder and drives
 * it through a single BackUploadAgent, sleeping 1 s between passes. Callers' threads and the loop
 * share the flags and current_task. start, stop and uploadTask change them from outside, and the
 * loop clears current_task once the task is finished or suspended. When no task is left, the loop
 * stops itself, and start or uploadTask restarts it.
 */
package com.valvivo.kindergaten.upload.BackUploads.Model;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class BackUploadPool
{

	/**
	 * is_running stays true from start until the loop has fully exited. is_stop_request ends the
	 * loop after the current pass.
	 */
	volatile boolean is_running;
	volatile boolean is_stop_request;
	
	boolean should_stop;// no more job, stop proc()
	BackUploadAgent upload_agent;
	public BackUploadPool()
	{

	}
	
	/**
	 * Clears any pending self-stop, stop request and wait, so a loop still finishing its pass goes
	 * on. It spawns the loop thread only if none is running.
	 */
	public synchronized void start()
	{
		should_stop = false;
		long_wait_seconds = 0;
		is_stop_request = false;
		
		if (is_running == false)
		{
			is_running = true;
	
			Thread thread = new Thread(new Runnable() {
				public void run() {
					onLiveProc();
				}
			});
			thread.start();
		}
	}
	
	/**
	 * Stops the agent at once, but the loop only leaves after the pass and sleep it is in.
	 */
	public void stop()
	{
		is_stop_request = true;
		if (upload_agent != null)
		{
			upload_agent.stop();
		}
	}

	protected void sleep(int ms)
	{
		try {
			Thread.sleep(ms);
		} catch (Exception e) {

		}
	}

	boolean should_load_next_task = false;
	int sleep_ms = 1000;
	int sleep_dec = 0;
	/**
	 * Counts passes to skip. With sleep_ms at 1000, a value of 60 idles about a minute.
	 */
	int long_wait_seconds = 0;
	void onLiveProc()
	{
		onStart();

		while (is_running && !is_stop_request)
		{
			onLiveProcImp();

			if (sleep_ms > 0)
				sleep(sleep_ms);
		}
		onStop();
		is_running = false;
		Log.d("back_upload", "pool exit");
	}

	void onStart()
	{

	}

	void onStop()
	{

	}

	void onLiveProcImp()
	{
		//check stop
		if (should_stop)
		{
			// A self-stop decided on the previous pass takes effect before any waiting.
			stop();
			should_stop = false;
		}
		if (long_wait_seconds > 0)
		{
			long_wait_seconds --;
			return;
		}
		
		synchronized (this) // uploadTask may set current_task meanwhile
		{
			if (current_task == null)
			{
				should_load_next_task = true;
				current_task = loadNextTask();
			}
		}
		
		// On the first pass no agent exists, so loadNextTask returns early with the flag still
		// true, and onUploadProc creates the agent. A scan that finds nothing clears the flag and
		// makes the loop idle.
		if (current_task == null && should_load_next_task == false)
		{
			long_wait_seconds = 60;
			return;
		}
		
		onUploadProc();
		
		// Dropping a finished or suspended task lets the next pass load another one from disk.
		if (current_task != null && current_task.is_finish)
			current_task = null;
		
		if (current_task != null && current_task.is_suspended)
		{
			current_task = null;
			Log.d("back_upload", "pool task suspended = nil");
		}
	}
	
	boolean is_first_load_finish;
	/**
	 * Returns the first file in listFiles order that parses, is not all finished, has files, is
	 * not user-paused, and matches the current UID when both uids are set. Once an error-paused
	 * task has been retried, any error-paused task changed under 70 s ago is skipped and sets a
	 * 60-pass wait. For example, one that failed 30 s ago waits, while one that failed 90 s ago is
	 * retried.
	 */
	BackUploadTask loadNextTask()
	{
		if (current_task != null)
			return null;
		// only look for the next task once an idle agent exists
		if (upload_agent == null || upload_agent.current_task != null)
			return null;
		String current_uid = BackUploadManager.getInstance().getUID();

		try {
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			String app_name = BackUploadManager.getInstance().getAppName();
			path = path + java.io.File.separator + app_name + "/tmp/back_upload/task";
			File folder = new File(path);
			if (!folder.exists())
				return null;
			File[] files = folder.listFiles();
			if (files == null || files.length == 0)
				return null;

			for (File fl : files)
			{

				BackUploadTask task = new BackUploadTask();
				if (!task.fromFile(fl))
					continue;
				if (task.is_all_finish)
					continue;
				if (task.array_files.size() == 0)
					continue;
				if (task.is_user_paused)
					continue;
				if (task.uid != null && current_uid != null)
				{
					if (task.uid.equals(current_uid) == false)
						continue;
				}
				if (task.is_error_paused)
				{
					long ifile_dif_time = System.currentTimeMillis() - task.modifiy_date;
					if (ifile_dif_time < 70 * 1000 && is_first_load_finish)
					{
						long_wait_seconds = 60;
						Log.d("back_upload", "pool wait 60s");
						continue;
					}
					is_first_load_finish = true;
					long_wait_seconds = 0;
					Log.d("back_upload", "pool got next retry task");
				}
				else
				{
					Log.d("back_upload", "pool got next new task");
				}
				return task;
			}
		} catch (Exception e) {
			
		}
		// Stops for good only when no recent failure is waiting to be retried.
		if (long_wait_seconds == 0)
			should_stop = true;

		should_load_next_task = false;
		Log.d("back_upload", "no more task");
		return null;
	}

	BackUploadTask current_task;

	void onUploadProc()
	{
		if (upload_agent == null)
			upload_agent = new BackUploadAgent();
		
		if (upload_agent.current_task == null)
		{
			upload_agent.uploadWithTask(current_task);
			upload_agent.start();
		}
		else
		{
			if (upload_agent.IsRunning() == false)
				upload_agent.start();
		}

	}
	
	public BackUploadTask getUploadingTask()
	{
		return current_task;
	}
	
	/**
	 * Accepts a task only when nothing is current and no agent holds a task, and reloads it from
	 * its task file. It clears the waits and the stop request, then calls start, which re-enters
	 * this lock as Java allows.
	 */
	public synchronized boolean uploadTask(BackUploadTask task)
	{
		if (current_task == null && task != null)
			if (upload_agent == null || upload_agent.current_task == null)
			{
				long_wait_seconds = 0;
				should_stop = false;
				
				BackUploadTask new_task = new BackUploadTask();
				if (new_task.fromFile(task.task_file))
				{
					current_task = new_task;
					task.is_suspended = false;
					task.is_user_paused = false;
					current_task.tmp_status_speed = "准备中";
					
					is_stop_request = false;
					start();
					Log.d("back_upload", "pool got task");
					return true;
				}
			}
		return false;
	}
}
