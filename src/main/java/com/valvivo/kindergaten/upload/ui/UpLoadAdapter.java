/*
 * Backs a list view of upload tasks held by an UpLoadManager, drawing each UpTaskInfo's progress,
 * state and thumbnail, and turning row taps into start, stop, retry, server-sync or delete calls
 * on that manager. The constructor registers an UpLoadListener, so the manager's progress, success
 * and error callbacks find the matching task in listdata by task ID, update it, and call
 * notifyDataSetChanged so getView redraws the row. listdata is shared by rendering, click
 * handlers, callbacks and the public add, replace, remove and update methods. States 0, 1, 3 and 4
 * each have their own colour, tip and click behaviour.
 */
package com.valvivo.kindergaten.upload.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.download.dbcontrol.DataKeeper;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.net.OnAppRequestListener;
import com.valvivo.kindergaten.upload.bean.SQLUpLoadInfo;
import com.valvivo.kindergaten.upload.bean.UpTaskInfo;
import com.valvivo.kindergaten.upload.dbcontrol.UpDataKeeper;
import com.valvivo.kindergaten.upload.task.UpLoadListener;
import com.valvivo.kindergaten.upload.task.UpLoadManager;
import com.valvivo.kindergaten.util.ImageLoadOptions;
import com.valvivo.kindergaten.util.UtilsLog;
import com.valvivo.kindergaten.widget.DialogTips;

import java.util.ArrayList;

public class UpLoadAdapter extends BaseAdapter {
	private ArrayList<UpTaskInfo> listdata = new ArrayList<UpTaskInfo>();
	private UpLoadManager downLoadManager;
	private Context mcontext;
	private String TAG = "UpLoadAdapter";

	public UpLoadAdapter(Context context, UpLoadManager downLoadManager) {
		this.mcontext = context;
		this.downLoadManager = downLoadManager;
		// Rows come from the manager's own task list, so the adapter and the manager work on the
		// same task IDs.
		listdata = downLoadManager.getAllTask();

		Log.e(TAG,
				"new UpLoadAdapter getAllTask size is : "
						+ (listdata == null ? "0" : listdata.size()));

		// Once registered, events for every task reach UpLoadManagerListener, which looks up the
		// task in whatever list listdata holds at that moment.
		downLoadManager.setAllTaskListener(new UpLoadManagerListener());
	}

	@Override
	public int getCount() {
		return listdata.size();
	}

	@Override
	public Object getItem(int position) {
		return listdata.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports ID 0, so no row identity comes from the task.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final Holder holder;
		// Recycled rows keep their Holder in the view tag, so findViewById runs only when a row is
		// first inflated.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mcontext).inflate(
					R.layout.item_upload_resource, null);

			holder.fileName = (TextView) convertView
					.findViewById(R.id.file_name);
			holder.textProgress = (TextView) convertView
					.findViewById(R.id.file_size);
			holder.fileProgress = (ProgressBar) convertView
					.findViewById(R.id.progressbar);
			holder.downloadIcon = (ImageView) convertView
					.findViewById(R.id.checkbox);
			holder.rl_delete = (RelativeLayout) convertView
					.findViewById(R.id.rl_downvideo_delete);
			holder.ll_download = (LinearLayout) convertView
					.findViewById(R.id.ll_download);

			holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.tv_tip = (TextView) convertView.findViewById(R.id.tv_tip);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Progress is a percentage: a task at 42 fills the bar to 42 and shows the label "42%".
		holder.fileProgress.setProgress(listdata.get(position).getProgress());
		holder.textProgress.setText(listdata.get(position).getProgress() + "%");

		Log.e("上传的进度", listdata.get(position).getTaskID() + " 上传的进度： "
				+ listdata.get(position).getProgress() + "     "
				+ listdata.get(position).getFileSize() + " "
				+ listdata.get(position).getDownFileSize());

		holder.downloadIcon.setVisibility(View.VISIBLE);

		// The percentage label is shown only while the task's uploading flag is set.
		if (listdata.get(position).isOnDownloading()) {
			Log.e(TAG, "isOnDownloading, setChecked true");
			holder.textProgress.setVisibility(View.VISIBLE);
		} else {
			Log.e(TAG, "isOnDownloading, setChecked false");
			holder.textProgress.setVisibility(View.GONE);
		}
		// Tip visibility and name colour are set again on every bind because a recycled row keeps
		// whatever the previous task left.
		if (listdata.get(position).getState() == 0) {
			holder.tv_tip.setVisibility(View.GONE);
			holder.fileName.setTextColor(Color.parseColor("#333333"));
		} else if (listdata.get(position).getState() == 1) {
			holder.tv_tip.setVisibility(View.GONE);
			holder.fileName.setTextColor(Color.parseColor("#1f8fe4"));
		} else if (listdata.get(position).getState() == 3) {

			// A state 3 row whose uploading flag is set is being retried, so the failure tip stays
			// hidden until onError clears the flag.
			if (!listdata.get(position).isOnDownloading()) {
				holder.tv_tip.setVisibility(View.VISIBLE);
				holder.tv_tip.setText("上传失败，请重试");
				holder.fileName.setTextColor(Color.parseColor("#FC7D7D"));
			} else {
				holder.tv_tip.setVisibility(View.GONE);
				holder.fileName.setTextColor(Color.parseColor("#333333"));
			}

		} else if (listdata.get(position).getState() == 4) {//同步服务器失败
			holder.tv_tip.setVisibility(View.VISIBLE);
			holder.tv_tip.setText("上传失败，请重试");
			holder.fileName.setTextColor(Color.parseColor("#FC7D7D"));
		}
		ImageLoader.getInstance().displayImage(
				"file://" + listdata.get(position).getFilePath(),
				holder.iv_icon, ImageLoadOptions.getClassPhotoOptions());
		final ImageView finalDownloadIcon = holder.downloadIcon;
		final Holder finalHolder = holder;

		// A new listener is attached on each bind and captures this position; the handler reads
		// listdata.get(position) again at click time, so it acts on whatever task holds that index
		// then.
		holder.ll_download.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finalHolder.tv_tip.setVisibility(View.GONE);
				// In state 0 a tap toggles pause or resume for file types 1 and 2; any other file
				// type is ignored.
				if (listdata.get(position).getState() == 0) {
					UtilsLog.e(TAG,"state  = 0");
					if (listdata.get(position).getFileType() == 1) {
						UtilsLog.e(TAG,"filetype  = 1");
						startOrStopTask(finalDownloadIcon, position);
					}
					else if(listdata.get(position).getFileType() == 2){
						UtilsLog.e(TAG,"filetype  = 2 传视频");
						startOrStopTask(finalDownloadIcon, position);
					}
				} else if (listdata.get(position).getState() == 1) {
					//					完成
					UtilsLog.e(TAG,"state  = 1");
					// The synchronization flag is set before the record lookup, so a second tap
					// only shows a toast, even when the lookup then finds no record.
					if(listdata.get(position).isSynchronizationServer()){
						Toast.makeText(mcontext,"正在上传",Toast.LENGTH_SHORT).show();
					}else{
						listdata.get(position).setSynchronizationServer(true);
						UpDataKeeper upDataKeeper=new UpDataKeeper(mcontext);
						// The persisted record, keyed by user ID and task ID, supplies the API,
						// key, URL and bucket that synchronizationServer needs.
						SQLUpLoadInfo sqlUpLoadInfo=upDataKeeper.getUploadInfo(downLoadManager.getUserID(), listdata.get(position).getTaskID());
						if(sqlUpLoadInfo !=null)
							downLoadManager.synchronizationServer(sqlUpLoadInfo.getTaskID(), sqlUpLoadInfo.getUploadApi(), sqlUpLoadInfo.getKey(), sqlUpLoadInfo.getUrl(), sqlUpLoadInfo.getBucket());
						else
							Toast.makeText(mcontext,"该资源已失效",Toast.LENGTH_SHORT).show();
					}
				} else if (listdata.get(position).getState() == 3) {
					UtilsLog.e(TAG,"state  = 3");
					finalHolder.tv_tip.setVisibility(View.GONE);
					finalHolder.textProgress.setVisibility(View.VISIBLE);
					// In state 3 a picture (type 1) is restarted at once, while a video (type 2)
					// may need an upload token first.
					if (listdata.get(position).getFileType() == 1) {
						UtilsLog.e(TAG,"filetype  = 1");
						listdata.get(position).setOnDownloading(true);
						downLoadManager.startTask(listdata.get(position)
								.getTaskID());
					} else if (listdata.get(position).getFileType() == 2) {
						UtilsLog.e(TAG,"filetype  = 2  传视频");
						// The token is fetched only when the cached one is empty. On success with
						// a non-empty token the task starts. On success with an empty token
						// nothing changes. Any non-zero code puts the row back to state 3 and
						// redraws it.
						if(TextUtils.isEmpty(AppContext.getInstance().QN_TOKEN)){//重新获取七牛token
							AppServer.getInstance().getQINIUToken(new OnAppRequestListener() {
								@Override
								public void onAppRequest(int code, String errorMsg, Object result) {
									if(code==0){
										String token=(String)result;
										if(token!=null&&!"".equals(token)){
											AppContext.getInstance().QN_TOKEN=token;
											listdata.get(position).setOnDownloading(true);
											downLoadManager.startTask(listdata.get(position)
													.getTaskID());
										}
									}else{
										listdata.get(position).setState(3);
										notifyDataSetChanged();
									}
								}
							});
						}else{
							listdata.get(position).setOnDownloading(true);
							downLoadManager.startTask(listdata.get(position)
									.getTaskID());
						}
					}
				}else if (listdata.get(position).getState() == 4) {//同步服务器失败
					// State 4 retries the server sync at once, without reading or setting the
					// synchronization flag that state 1 uses.
					UtilsLog.e(TAG,"state  = 4");
					UpDataKeeper upDataKeeper=new UpDataKeeper(mcontext);
					SQLUpLoadInfo sqlUpLoadInfo=upDataKeeper.getUploadInfo(downLoadManager.getUserID(), listdata.get(position).getTaskID());
					if(sqlUpLoadInfo !=null)
						downLoadManager.synchronizationServer(sqlUpLoadInfo.getTaskID(), sqlUpLoadInfo.getUploadApi(), sqlUpLoadInfo.getKey(), sqlUpLoadInfo.getUrl(), sqlUpLoadInfo.getBucket());
					else
						Toast.makeText(mcontext,"该资源已失效",Toast.LENGTH_SHORT).show();
				}
			}
		});
		holder.rl_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Any file type other than 1 is called a video in the confirmation message.
				if (mcontext != null) {

					String fileType;
					// The row's task, not its index: the list can change while the dialog is open.
					final UpTaskInfo task = listdata.get(position);

					if (listdata.get(position).getFileType() == 1) {
						fileType = "图片";
					} else {
						fileType = "视频";
					}

					showDialog(mcontext, "友情提示：", "确认要删除该" + fileType + "吗？",
							"确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// The task is checked again because the list can change
									// between opening the dialog and confirming it.
									if (listdata != null
											&& listdata.contains(task)) {
										downLoadManager
												.deleteTask(task
														.getTaskID());
										listdata.remove(task);
										notifyDataSetChanged();
									}
								}
							});

				}

			}

		});
		return convertView;
	}

	/**
	 * Chooses from the task's uploading flag: a paused task resumes with its icon unselected, and
	 * a running task stops with its icon selected. The flag is changed before the manager call,
	 * and the redraw at the end shows the new state.
	 */
	private void startOrStopTask(ImageView finalDownloadIcon, int position) {
		if (!listdata.get(position).isOnDownloading()) {
			finalDownloadIcon.setSelected(false);
			Log.e(TAG, "startOrStopTask, 继续上传");
			listdata.get(position).setOnDownloading(true);
			downLoadManager.startTask(listdata.get(position).getTaskID());
		} else {
			Log.e(TAG, "startOrStopTask, 停止上传");
			finalDownloadIcon.setSelected(true);
			listdata.get(position).setOnDownloading(false);
			downLoadManager.stopTask(listdata.get(position).getTaskID());
		}
		notifyDataSetChanged();
	}

	/**
	 * The given listener runs only when the dialog's confirm button is pressed.
	 */
	public void showDialog(Context mContext, String title, String message,
			String buttonText,
			DialogInterface.OnClickListener onSuccessListener) {
		DialogTips dialog = new DialogTips(mContext, title, message,
				buttonText, true, true);
		dialog.SetOnSuccessListener(onSuccessListener);
		dialog.show();
	}

	/**
	 * Caches one row's child views so that binding does not look them up again.
	 */
	static class Holder {
		TextView fileName = null;
		TextView textProgress = null;
		ProgressBar fileProgress = null;
		ImageView downloadIcon = null;
		RelativeLayout rl_delete = null;
		LinearLayout ll_download = null;
		ImageView iv_icon = null;
		TextView tv_tip = null;

	}

	private class UpLoadManagerListener implements UpLoadListener {

		@Override
		public void onStart(SQLUpLoadInfo sqlDownLoadInfo) {
			Log.e("上传进度", "上传开始");
		}

		@Override
		public void onProgress(SQLUpLoadInfo sqlDownLoadInfo,
				boolean isSupportBreakpoint) {

			// Only the first task with a matching ID is updated; the break ends the search.
			for (final UpTaskInfo taskInfo : listdata) {
				if (taskInfo.getTaskID().equals(sqlDownLoadInfo.getTaskID())) {
					taskInfo.setDownFileSize(sqlDownLoadInfo.getDownloadSize());
					taskInfo.setFileSize(sqlDownLoadInfo.getFileSize());

					// A new UpDataKeeper is made on every progress event to write the latest
					// sizes.
					UpDataKeeper keeper = new UpDataKeeper(mcontext);

					Log.e("上传进度",
							sqlDownLoadInfo.getTaskID() + " 上传进度："
									+ sqlDownLoadInfo.getDownloadSize()
									+ sqlDownLoadInfo.getFileSize());

					AccountInfo info;
					info = AppServer.getInstance().getAccountInfo();
					// The record owner is "upload" followed by the account uid, for example
					// "upload57" for uid 57, or plain "upload" when there is no account or the uid
					// is 0.
					String userName = "upload";
					if ( info != null && info.getUid() != 0) {
						userName = userName +info.getUid();
					}
					
					// Both sizes are written as strings into the columns fileSize and downLoadSize
					// of that user's record for the task.
					String[] column = { "fileSize",
							"downLoadSize" };
					String[] value = { taskInfo.getFileSize() + "",
							taskInfo.getDownFileSize() + "" };
					keeper.completeUpLoadInfo(userName,
							taskInfo.getTaskID(), column, value);
					notifyDataSetChanged();
					break;
				}
			}
		}

		/**
		 * Stopping is reflected in the row by startOrStopTask, which clears the uploading flag
		 * itself.
		 */
		@Override
		public void onStop(SQLUpLoadInfo sqlDownLoadInfo,
				boolean isSupportBreakpoint) {

		}

		@Override
		public void onSuccess(SQLUpLoadInfo sqlDownLoadInfo) {

			for (UpTaskInfo taskInfo : listdata) {
				if (taskInfo.getTaskID().equals(sqlDownLoadInfo.getTaskID())) {
					// Setting the synchronization flag together with state 1 means a tap on a
					// finished row shows a toast instead of starting another sync.
					taskInfo.setState(1);
					taskInfo.setSynchronizationServer(true);
					notifyDataSetChanged();
					break;
				}
			}
		}

		@Override
		public void onError(SQLUpLoadInfo sqlDownLoadInfo) {

			for (UpTaskInfo taskInfo : listdata) {
				if (taskInfo.getTaskID().equals(sqlDownLoadInfo.getTaskID())) {
					// Only the uploading flag is cleared; the state stays as it was, so a state 3
					// row then shows the failure tip.
					taskInfo.setOnDownloading(false);
					notifyDataSetChanged();
					break;
				}
			}

		}

	}

	public void addItem(UpTaskInfo taskinfo) {
		Log.e(TAG, "addItem taskid :" + (taskinfo == null? "" : taskinfo.getTaskID()));
		listdata.add(taskinfo);
		// The list is told it is invalidated rather than changed after the task is appended.
		notifyDataSetInvalidated();
	}

	public void setListdata(ArrayList<UpTaskInfo> listdata) {
		// The new list replaces the old one, and from now on the listener callbacks search this
		// list.
		this.listdata = listdata;
		notifyDataSetInvalidated();
	}

	public void removeItemByTaskId(String taskId) {
		Log.e("removeItemByTaskId", "taskId is : " + taskId);
		// An empty ID or an empty list returns at once, before the manager is called.
		if (TextUtils.isEmpty(taskId) || listdata == null
				|| listdata.size() == 0) {
			Log.e("removeItemByTaskId", "removeItemByTaskId taskId is empty");
			return;
		}

		for (int i = 0; i < listdata.size(); i++) {
			UpTaskInfo taskInfo = listdata.get(i);
			Log.e("removeItemByTaskId", "removeItemByTaskId taskId is : "
					+ taskInfo.getTaskID());
			if (taskInfo.getTaskID().equals(taskId)) {
				// The manager deletes the task before the row is taken out of listdata and the
				// list redraws.
				downLoadManager.deleteTask(taskId);
				listdata.remove(taskInfo);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Marks each task with this ID as complete (state 1) without touching the synchronization
	 * flag, so the next tap on that row starts a server sync when the flag is still clear.
	 */
	public void updateStateByTaskId(String taskId) {
		Log.e("removeItemByTaskId", "taskId is : " + taskId);
		if (TextUtils.isEmpty(taskId) || listdata == null
				|| listdata.size() == 0) {
			Log.e("removeItemByTaskId", "removeItemByTaskId taskId is empty");
			return;
		}

		for (int i = 0; i < listdata.size(); i++) {
			UpTaskInfo taskInfo = listdata.get(i);
			Log.e("removeItemByTaskId", "removeItemByTaskId taskId is : "
					+ taskInfo.getTaskID());
			if (taskInfo.getTaskID().equals(taskId)) {
				listdata.get(i).setState(1);
				notifyDataSetChanged();
			}
		}
	}
}
