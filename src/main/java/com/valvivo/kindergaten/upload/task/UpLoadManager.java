/*
 * Keeps the current user's file upload tasks, runs them on a shared three-thread pool and reports
 * finished uploads to a backend. Tasks come from the upload database when the manager is built and
 * from addTask afterward. Each task calls onTaskSeccess when its file is uploaded. That callback
 * syncs the single task and also appends it to a batch of ids, infos and a comma-joined URL
 * string. A background loop flushes the batch every 10 seconds while holding the manager's
 * monitor. Successful syncs remove tasks and post events to the default EventBus: 68 for a single
 * task and 74 for a batch.
 */
package com.valvivo.kindergaten.upload.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.net.OnAppRequestListener;
import com.valvivo.kindergaten.receive.AppEvent;
import com.valvivo.kindergaten.upload.bean.SQLUpLoadInfo;
import com.valvivo.kindergaten.upload.bean.UpTaskInfo;
import com.valvivo.kindergaten.upload.dbcontrol.UpDataKeeper;
import com.valvivo.kindergaten.upload.dbcontrol.UpFileHelper;
import com.valvivo.kindergaten.util.UtilsLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class UpLoadManager {

	private ArrayList<UpLoader> taskList = new ArrayList<UpLoader>();
	private ThreadPoolExecutor pool;
	/**
	 * Used as both core and maximum pool size. With the unbounded queue, any runnable beyond three
	 * running ones waits in the queue instead of adding a thread.
	 */
	private final int MAX_DOWNLOADING_TASK = 3;
	private Context mycontext;
	private UpLoader.UpLoadSuccess upLoadSuccessListener = null;
	/**
	 * Copied into tasks created later. See setSupportBreakpoint for tasks that already exist.
	 */
	private boolean isSupportBreakpoint = false;
	private SharedPreferences sharedPreferences;
	private String userID = "luffy";
	private String imgUrls = "";
	private Long time = (long) 0;
	/**
	 * Sleep between two checks of the pending batch, in milliseconds.
	 */
	private final Long DELAY_TIME = (long) 10000;
    /**
     * Set by the success callback and cleared by the timer loop once imgUrls is empty. Both read
     * and write it only while holding the manager's monitor.
     */
    private boolean flag = false;// 看是否还要继续

	public UpLoadManager(Context context) {
		mycontext = context;
		init(context);

		// 开启定时任务，才10s 上传一次。
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Loops forever. An interrupt is only printed, so the thread keeps polling.
				while (true) {
					try {
						Thread.sleep(DELAY_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The batch state is shared with the success callback, under this lock.
					synchronized (UpLoadManager.this) {
						if (flag == true) {
							if (taskIdList.size() > 0) {
								// The whole batch uses the api, key and bucket of the most recent
								// successful task; the next batch starts empty.
								synchronizationServer(taskIdList,
										sqlUpLoadInfo2.getUploadApi(),
										sqlUpLoadInfo2.getKey(), imgUrls,
										sqlUpLoadInfo2.getBucket());
								imgUrls = "";
								// A fresh list is assigned rather than cleared because the batch
								// call's callback keeps the old list and deletes and reports those
								// ids later.
								taskIdList = new ArrayList<String>();
								sqlUpLoadInfoList = new ArrayList<SQLUpLoadInfo>();
							}
						}
						// After a flush imgUrls is "", so flag drops in the same pass. For
						// example, a task finishing at 3 s is sent on the tick at 10 s, and the
						// tick at 20 s finds nothing to do.
						if (imgUrls.equals("")) {
							flag = false;
						}
					}
				}
			}
		}).start();
	}

	private void init(Context context) {
		AccountInfo accountInfo = AppServer.getInstance().getAccountInfo();
		// 创建线程池
		pool = new ThreadPoolExecutor(this.MAX_DOWNLOADING_TASK,
				this.MAX_DOWNLOADING_TASK, 0, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>());

		// 上传成功后的回调：记录任务并同步至后台
		upLoadSuccessListener = new UpLoader.UpLoadSuccess() {
			@Override
			public void onTaskSeccess(String taskID, SQLUpLoadInfo info) {
				synchronized (UpLoadManager.this) {
					// Only the first task with a matching id is recorded. An id not in taskList is
					// ignored and never joins the batch.
					int taskCounts = taskList.size();
					for (int i = 0; i < taskCounts; i++) {
						UpLoader task = taskList.get(i);
						if (task.getTaskID().equals(taskID)) {
							Message msg = new Message();
							msg.what = 1;
							msg.obj = taskID;
							// Event 67 reports the upload itself, before any backend sync, with an
							// empty bucket.
							postEvent(67, msg, "");

							taskIdList.add(taskID);
							sqlUpLoadInfoList.add(info);
							putimgUrl(info.getUrl());
							taskId2 = taskID;
							sqlUpLoadInfo2 =info;

							// The url argument is this task's own URL; the batch sends imgUrls.
							synchronizationServer(taskID, info.getUploadApi(),
									info.getKey(), info.getUrl(), info.getBucket());
							flag = true;
							break;
						}
					}
				}
			}
		};

		// 读取sharepreferences的用户ID ,如果没有，用 "upload" 加当前账号的uid
		String defaultUserID = "upload"
				+ accountInfo.getUid();
		sharedPreferences = mycontext.getSharedPreferences("UserInfo",
				Context.MODE_PRIVATE);
		// A saved id wins over the default. changeUser writes this key.
		userID = sharedPreferences.getString("UserID_upload", defaultUserID);
		Log.e("UpLoadManager 初始化", "初始化 userID : " + userID);

		// 恢复最近一次的上传数据
		recoverData(mycontext, userID);

	}
	/**
	 * Joins URLs with commas in arrival order: "" plus "a.jpg" gives "a.jpg", then "b.jpg" gives
	 * "a.jpg,b.jpg".
	 */
	private void putimgUrl(String imgUrl){
		if(imgUrls.equals("")){
			imgUrls = imgUrl;
		} else {
			imgUrls = imgUrls+","+imgUrl;
		}
	}

    public String taskId2;
    public SQLUpLoadInfo sqlUpLoadInfo2;
	// 同步至后台，成功后 postEvent 为 68
	public void synchronizationServer(final String taskId,String apiurl, String key,
			final String url, final String bucket) {
		UtilsLog.e("UpLoadManager", "同步数据至后台, key : " + key);

		// Without an API or a URL the record cannot be synced, so the task is dropped at once and
		// no event is posted.
		if (TextUtils.isEmpty(apiurl) || TextUtils.isEmpty(url)) {
			Log.e("synchronizationServer",
					"synchronizationServer 为什么会这样。。。。");
			//从上传列表里删除
			deleteTask(taskId);
			Log.e("synchronizationServer", "删除成功");
		} else {
			// Start time for the elapsed milliseconds logged in the callback.
			final Long time = new Date().getTime();
			Log.i("上传接口", " url:" + url);
			AppServer.getInstance().synchronizationServer(apiurl, key, url,
					new OnAppRequestListener() {
						@Override
						public void onAppRequest(int code, String msg,
								Object result) {
							Log.i("上传接口", bucket + " "
									+ (new Date().getTime() - time)
									+ " url:" + url);

							if (code == 0) {
								Log.e("上传接口", "上传成功");
								// On a non-zero code only a log is written. The task stays in
								// taskList and is not retried here.
								deleteTask(taskId);

								Message msg2 = new Message();
								msg2.what = 1;
								msg2.obj = taskId;
								postEvent(68, msg2, bucket);

							} else {
								Log.e("上传接口", "上传失败：" + msg);
							}
						}
					});
		}

	}
	
	
	/**
	 * Same flow as the single-task overload, but for a batch. All ids share one api, key,
	 * comma-joined URL string and bucket, and a success removes every listed task.
	 */
	public void synchronizationServer(final ArrayList<String> taskIdList,String apiurl, String key,
			final String url, final String bucket) {
		UtilsLog.e("UpLoadManager", "同步数据至后台, key : " + key);

		if (TextUtils.isEmpty(apiurl) || TextUtils.isEmpty(url)) {
			Log.e("synchronizationServer",
					"synchronizationServer 为什么会这样。。。。");
			//从上传列表里删除
			for(int n=0;n<taskIdList.size();n++){
				deleteTask(taskIdList.get(n));
			}
			
		} else {
			final Long time = new Date().getTime();
			Log.i("上传接口", " url:" + url);
			AppServer.getInstance().synchronizationServer(apiurl, key, url,
					new OnAppRequestListener() {
						@Override
						public void onAppRequest(int code, String msg,
								Object result) {
							Log.i("上传接口", bucket + " "
									+ (new Date().getTime() - time)
									+ " url:" + url);

							if (code == 0) {
								Log.e("上传接口", "上传成功");
								//删除
								for(int n=0;n<taskIdList.size();n++){
									deleteTask(taskIdList.get(n));
								}

								Message msg2 = new Message();
								msg2.what = 1;
								// The list itself is the payload. The timer has already swapped in
								// a new list, so later successes do not alter it.
								msg2.obj = taskIdList;
								postEvent(74, msg2, bucket);

							} else {
								Log.e("上传接口", "上传失败：" + msg);
							}
						}
					});
		}

	}	

	// 发送事件，参数中带上 bucket
	public static void postEvent(int eventCode, Message message, String bucket) {
		Map<Object, Object> params = new HashMap<Object, Object>();
		// Receivers read the bucket from the params map under this key.
		params.put("event_param_bucket", bucket);

		EventBus.getDefault().post(new AppEvent(eventCode, message, params));
	}

	private void recoverData(Context context, String userid) {
		Log.e("恢复数据", "recoverData userID : " + userid);
		
		// Replaces any existing list. Tasks are rebuilt from stored records but not started here.
		taskList = new ArrayList<UpLoader>(); 

		UpDataKeeper dataKeeper = new UpDataKeeper(context);
		ArrayList<SQLUpLoadInfo> dataList;

		// A null user id loads every stored record rather than one user's.
		if (userid == null) {
			dataList = dataKeeper.getAllUpLoadInfo();
		} else {
			dataList = dataKeeper.getUserUpLoadInfo(userid);
		}

		// 实例化
		Log.e("恢复数据",
				"拿到数据 ："
						+ dataList.size());
		if (dataList.size() > 0) {
			int dataCount = dataList.size();
			for (int i = 0; i < dataCount; i++) {
				SQLUpLoadInfo info = dataList.get(i);
				UpLoader task = new UpLoader(context, info, pool, userid,
						isSupportBreakpoint, false);
                Log.e("UpLoadManager","addTask, key:"+info.getKey());
				task.setDownLodSuccesslistener(upLoadSuccessListener);
				// During construction alltasklistener is still null, so recovered tasks get a real
				// listener only when setAllTaskListener runs.
				task.setUpLoadListener("public", alltasklistener);
				Log.e("UpLoadManager", "轮巡查看 taskid ："+ info.getTaskID()
								+ ", filepath : " + info.getFilePath());
				taskList.add(task);
			}

		}
	}

	public void setSupportBreakpoint(boolean boo) {
		// Only a switch to true is pushed to existing tasks. Turning it off leaves them unchanged
		// and affects only tasks added later.
		if (isSupportBreakpoint != boo && boo == true) {
			int taskCount = taskList.size();
			for (int i = 0; i < taskCount; i++) {
				UpLoader task = taskList.get(i);
				task.setSupportBreakpoint(true);
			}
		}
		isSupportBreakpoint = boo;
	}

	// 切换用户，并把用户ID保存起来
	public void changeUser(String id) {
		if (userID != id) {
			userID = id;
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("UserID_upload", id);
			editor.commit();
			// Also hands the new id to UpFileHelper, after it is saved under the same key init
			// reads.
			UpFileHelper.setUserID(userID);
		}
	}

	public String getUserID() {
		return userID;
	}

	// 增加一个上传任务
	public void addTask(String taskID,String fileName, String url,String uploadApi,String apikey,String key,String bucket,int fileType ) {
		if(url!=null ){
			if(taskID==null){
			   	taskID = fileName;
			}
			
			// 构造SQLUpLoadInfo
			SQLUpLoadInfo info = new SQLUpLoadInfo();
			info.setUserID(userID);
			info.setDownloadSize(0L);
			info.setFileSize(0L);
			info.setTaskID(taskID);
			info.setFileName(fileName);
			info.setFilePath(url);
			info.setState(0);  //最初状态为0
			// Each new record starts with state 0, zero sizes and an empty URL.
			info.setUrl("");
			
			info.setUploadApi(uploadApi);
			info.setApikey(apikey);
			info.setKey(key);
			Log.e("UpLoadManager","setKey："+key);
			info.setBucket(bucket);
			info.setFileType(fileType);
			
			
			// 创建, 回调，开始
			UpLoader task = new UpLoader(mycontext, info, pool, userID,
					isSupportBreakpoint, true);
			Log.e("UpLoadManager","addTask, key:"+info.getKey());
			task.setDownLodSuccesslistener(upLoadSuccessListener);
			// 设置断点支持
			if (isSupportBreakpoint) {
				task.setSupportBreakpoint(true);
			} else {
				task.setSupportBreakpoint(false);
			}
			// The task is started before the shared listener is attached.
			task.start();
			task.setUpLoadListener("public", alltasklistener);
			
	      
			taskList.add(task);
		
		}
		
	}

	// 删除一个任务
	public void deleteTask(String taskID) {
		Log.e("UpLoadManager","deleteTask : "+taskID);
		int taskCount = taskList.size();
		for (int i = 0; i < taskCount; i++) {
			UpLoader task = taskList.get(i);
			// Only the first match is removed. The break is needed because taskCount was read
			// before the loop and the removal shrinks the list. An unknown id does nothing.
			if (task.getTaskID().equals(taskID)) {			
				task.destroy();
				taskList.remove(task);
				break;
			}
		}
	}

	// 返回所有任务的列表
	public ArrayList<UpTaskInfo> getAllTask() {
		// Builds new UpTaskInfo objects from each task's info, giving callers a snapshot of names,
		// progress and state.
		ArrayList<UpTaskInfo> allTaskinfolist = new ArrayList<UpTaskInfo>();
		int taskCounts = taskList.size();
		for (int i = 0; i < taskCounts; i++) {
			UpLoader task = taskList.get(i);
			SQLUpLoadInfo info = task.getSQLUpLoadInfo();

			UpTaskInfo taskinfo = new UpTaskInfo();
			taskinfo.setFileName(info.getFileName());
			taskinfo.setFilePath(info.getFilePath());
			taskinfo.setOnDownloading(task.isDownLoading());
			taskinfo.setTaskID(info.getTaskID());			
			taskinfo.setFileType(info.getFileType());
			taskinfo.setBucket(info.getBucket());
			
			
			taskinfo.setFileSize(info.getFileSize());
			taskinfo.setDownFileSize(info.getDownloadSize());
			taskinfo.setState(info.getState());		
			
			allTaskinfolist.add(taskinfo);
		}
		return allTaskinfolist;
	}

	// 开始某一个或全部任务
	public void startTask(String taskID) {
		int taskCount = taskList.size();
		for (int i = 0; i < taskCount; i++) {
			UpLoader task = taskList.get(i);
			if (task.getTaskID().equals(taskID)) {
				task.setIsCancelled(false);
				task.start();
				break;
			}
		}
	}

	// 停止某一个或停止全部任务
	public void stopTask(String taskID) {

		int taskCount = taskList.size();
		for (int i = 0; i < taskCount; i++) {
			UpLoader task = taskList.get(i);
			if (task.getTaskID().equals(taskID)) {
				task.setIsCancelled(false);
				task.stop();
				break;
			}
		}
	}

	public void startAllTask() {
		int taskCount = taskList.size();
		for (int i = 0; i < taskCount; i++) {
			UpLoader task = taskList.get(i);
			SQLUpLoadInfo info = task.getSQLUpLoadInfo();
			// Resets state and progress so every task is uploaded again from the start.
			info.setState(0);
			info.setDownloadSize(0L);
			
			task.start();
		}
	}

	public void stopAllTask() {
		int taskCount = taskList.size();
		for (int i = 0; i < taskCount; i++) {
			UpLoader task = taskList.get(i);
			task.stop();
		}
	}

	public void restartAllTask() {

		int taskCount = taskList.size();
		// Stops everything first, so start is called only on stopped tasks.
		stopAllTask();
		startAllTask();
		
	}

	/**
	 * Replaces the listener on every existing task and stores it for tasks added later.
	 */
	public void setAllTaskListener(UpLoadListener listener) {	
		alltasklistener = listener;
		int taskCount = taskList.size();
		for (int i = 0; i < taskCount; i++) {
			UpLoader task = taskList.get(i);	
			task.setUpLoadListener("public", listener);
			
		}
	}

   private UpLoadListener alltasklistener;
   private ArrayList<String> taskIdList = new ArrayList<String>();
   private ArrayList<SQLUpLoadInfo> sqlUpLoadInfoList = new ArrayList<SQLUpLoadInfo>();
   private ArrayList<String> albumidList = new ArrayList<String>();
   private ArrayList<String> imgUrlList = new ArrayList<String>();
   private ArrayList<Object> twitterList = new ArrayList<Object>();	

}
