/*
 * Binds the DownLoadManager's tasks for the current user to list rows and turns row actions into
 * manager calls. The constructor takes the manager's task list and registers an inner
 * DownLoadListener. Its progress, success and error callbacks find the matching TaskInfo by task
 * ID, update it and redraw. In getView the checkbox starts or stops a task through
 * CheckedChangeListener, tapping the row plays a finished file or flips the checkbox, and the
 * delete area removes the file, the task and the row after a confirm dialog.
 */
package com.valvivo.kindergaten.download.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.download.bean.SQLDownLoadInfo;
import com.valvivo.kindergaten.download.bean.TaskInfo;
import com.valvivo.kindergaten.download.dbcontrol.DataKeeper;
import com.valvivo.kindergaten.download.dbcontrol.FileHelper;
import com.valvivo.kindergaten.download.task.DownLoadListener;
import com.valvivo.kindergaten.download.task.DownLoadManager;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.util.FileUtils;
import com.valvivo.kindergaten.widget.DialogTips;

import java.io.File;
import java.util.ArrayList;

public class VideoDownLoadAdapter extends BaseAdapter {
	private Context mcontext;
	private ArrayList<TaskInfo> listdata = new ArrayList<TaskInfo>();
	private DownLoadManager downLoadManager;
	private String TAG = "VideoDownLoadAdapter";

	public VideoDownLoadAdapter(Context context, DownLoadManager downLoadManager) {
		mcontext = context;
		this.downLoadManager = downLoadManager;
		// The rows show this list and the listener callbacks search it, so replacing it through
		// setListdata changes what both see.
		listdata = downLoadManager.getAllTask();
		downLoadManager.setAllTaskListener(new DownloadManagerListener());
	}

	@Override
	public int getCount() {
		return listdata.size();
	}

	@Override
	public Object getItem(int location) {
		return listdata.get(location);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mcontext).inflate(
					R.layout.item_download_video, null);
			
			holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
			holder.textProgress = (TextView) convertView.findViewById(R.id.file_size);
			holder.fileProgress = (ProgressBar) convertView.findViewById(R.id.progressbar);
			holder.downloadIcon = (CheckBox) convertView.findViewById(R.id.checkbox);
			holder.file_name = (TextView) convertView.findViewById(R.id.file_name);
			holder.rl_delete = (RelativeLayout) convertView.findViewById(R.id.rl_downvideo_delete);
			holder.ll_download = (LinearLayout) convertView.findViewById(R.id.ll_download);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.fileName.setText(listdata.get(position).getFileName());
		holder.fileProgress.setProgress(listdata.get(position).getProgress());
		holder.textProgress.setText(listdata.get(position).getProgress() + "%");
		// The listener is attached after setChecked below, so binding a recycled view starts or
		// stops no task.
		holder.downloadIcon.setOnCheckedChangeListener(null);
		Log.e("下载的进度", "下载的进度： " + listdata.get(position).getProgress());
		// The checkbox and the percent text follow isOnDownloading: a running task shows both,
		// while a paused one hides the percent.
		if (listdata.get(position).isOnDownloading()) {
			holder.downloadIcon.setChecked(true);
			holder.textProgress.setVisibility(View.VISIBLE);
		} else {
			holder.downloadIcon.setChecked(false);
			holder.textProgress.setVisibility(View.GONE);
		}
		holder.downloadIcon
				.setOnCheckedChangeListener(new CheckedChangeListener(position));

		// A task at 100 percent hides the checkbox and shows the done label in place of the
		// percent, overriding the visibility set just above.
		if (listdata.get(position).getProgress() == 100) {
			holder.downloadIcon.setVisibility(View.GONE);
			holder.textProgress.setVisibility(View.VISIBLE);
			holder.textProgress.setText("已下载");
		} else {
			holder.downloadIcon.setVisibility(View.VISIBLE);
		}

		// Captured for the click listener below, which toggles this row's checkbox so that the
		// CheckedChangeListener set above starts or stops the task.
		final CheckBox finalDownloadIcon = holder.downloadIcon;
		holder.ll_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finished downloads are played, others toggle start/stop
				if (listdata.get(position).getProgress() == 100) {
					Intent playIntent = new Intent();
					playIntent.setAction(Intent.ACTION_VIEW);
					// The path is the default download folder plus "/(", the filtered task ID, ")"
					// and the file name, so task ID "a" with name "a.mp4" becomes
					// <default>/(<filtered a>)a.mp4; onSuccess builds the same path.
					File file = new File(FileHelper.getFileDefaultPath() + "/("
							+ FileHelper
							.filterIDChars(listdata.get(position)
									.getTaskID())+")"+listdata.get(position).getFileName());
					playIntent.setDataAndType(
							Uri.fromFile(file),
							"video/*");
					mcontext.startActivity(playIntent);
				} else {
					if (finalDownloadIcon.isChecked()) {
						finalDownloadIcon.setChecked(false);
					} else {
						finalDownloadIcon.setChecked(true);
					}
					notifyDataSetChanged();
				}
			}
		});

		holder.rl_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mcontext!=null){
					showDialog(mcontext, "友情提示：", "确认要删除该视频吗？", "确定", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Bounds are checked again at confirm time, because position was fixed
							// when the row was bound and the list may have shrunk since.
							if (listdata!=null && listdata.size()>position){
								AccountInfo account = AppServer.getInstance().getAccountInfo();
								String uid = "timetree";
								if (account != null && account.getUid() != 0) {
									uid += account.getUid();
								}

								String deleteName =  listdata.get(position).getTaskID();
								// Both parts of the file name come from the task ID, under
								// external storage /yey/<user key>/video; the existence check uses
								// this absolute path, while FileUtils.deleteFile receives the
								// /yey-relative path2.
								String path = Environment.getExternalStorageDirectory().toString() + "/yey/"
										+ uid + "/video";
								String path2 = "/yey/"+uid+"/video";
								File olefile = new File(path + "/(" + FileHelper
										.filterIDChars(deleteName)+ ")" + deleteName);
								if (olefile.exists()){
									try {
										Toast.makeText(AppContext.getInstance(),"删除："+path2 + "/("
												+ FileHelper
												.filterIDChars(deleteName) +")" + deleteName,Toast.LENGTH_SHORT).show();
										FileUtils.deleteFile(path2 + "/("
												+ FileHelper
												.filterIDChars(deleteName) +")" + deleteName);

									}catch (Exception e){
										Log.i(TAG,"delete file fail : "+e.getMessage());
									}
								}
								// The task and the row are removed even when the file was missing
								// or its deletion threw, since the exception is only logged.
								downLoadManager.deleteTask(listdata.get(position).getTaskID());
								listdata.remove(position);
								notifyDataSetChanged();
							}
						}
					});
				}
			}
		});
		return convertView;
	}

	public void showDialog(Context mContext,String title,String message,String buttonText,DialogInterface.OnClickListener onSuccessListener) {

		DialogTips dialog = new DialogTips(mContext,title, message, buttonText,
				true, true);
		dialog.SetOnSuccessListener(onSuccessListener);
		dialog.show();
	}

	static class Holder {
		TextView fileName = null;
		TextView textProgress = null;
		ProgressBar fileProgress = null;
		CheckBox downloadIcon = null;
		TextView file_name = null;
		RelativeLayout rl_delete = null;
		LinearLayout ll_download = null;
	}

	class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		int position = 0;

		public CheckedChangeListener(int position) {
			this.position = position;
		}

		/**
		 * The position was fixed at bind time; the flag is set before the manager call so that the
		 * redraw which follows shows the new state.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				listdata.get(position).setOnDownloading(true);
				downLoadManager.startTask(listdata.get(position).getTaskID());
			} else {
				listdata.get(position).setOnDownloading(false);
				downLoadManager.stopTask(listdata.get(position).getTaskID());
			}
			notifyDataSetChanged();
		}

	}

	/**
	 * Appends to the list the rows read and invalidates it so every row is rebuilt.
	 */
	public void addItem(TaskInfo info) {
		listdata.add(info);
		notifyDataSetInvalidated();
	}

	/**
	 * Replaces the list wholesale, as after a user switch; callbacks for tasks not in the new list
	 * then find no match and are ignored.
	 */
	public void setListdata(ArrayList<TaskInfo> listdata) {
		this.listdata = listdata;
		notifyDataSetInvalidated();
	}

	private class DownloadManagerListener implements DownLoadListener {

		@Override
		public void onStart(SQLDownLoadInfo downLoadInfo) {
		}

		@Override
		public void onProgress(SQLDownLoadInfo downLoadInfo, boolean isSupport) {
			// Only the first task whose ID matches is updated, and a callback with no match is
			// dropped.
			for (TaskInfo info : listdata) {

				if (info.getTaskID().equals(downLoadInfo.getTaskID())) {
					info.setDownFileSize(downLoadInfo.getDownloadSize());
					info.setFileSize(downLoadInfo.getFileSize());

					DataKeeper dataKeeper = new DataKeeper(mcontext);

					AccountInfo account = AppServer.getInstance().getAccountInfo();
					String uid = "timetree";
					if (account != null && account.getUid() != 0) {
						uid += account.getUid();
					}

					// Persists the sizes as strings in the fileSize and downLoadSize columns for
					// the current user key, built as in VideoDownLoadActivity, so the stored sizes
					// outlive this adapter.
					String fileRowNames[] = new String[]{"fileSize",
							"downLoadSize"};
					String fileValue[] = new String[]{
							info.getFileSize() + "",
							info.getDownFileSize() + ""};
					dataKeeper.completeDownLoadInfo(uid,
							info.getTaskID(), fileRowNames, fileValue);
					notifyDataSetChanged();

					break;
				}

			}
		}

		@Override
		public void onStop(SQLDownLoadInfo downLoadInfo, boolean isSupport) {
		}

		@Override
		public void onSuccess(SQLDownLoadInfo downLoadInfo) {
			// A finished download is handed to the media scanner using the same path scheme as
			// playback.
			for (TaskInfo info : listdata) {
				if (info.getTaskID().equals(downLoadInfo.getTaskID())) {
					scanPhoto(FileHelper.getFileDefaultPath() + "/("
							+ FileHelper
							.filterIDChars(info
									.getTaskID())+")"+info.getFileName());
					notifyDataSetChanged();
					break;
				}
			}
		}

		@Override
		public void onError(SQLDownLoadInfo downLoadInfo) {
			// Clearing isOnDownloading unchecks the row on redraw; getView drops the checkbox
			// listener before setChecked, so this does not call stopTask.
			for (TaskInfo info : listdata) {
				if (info.getTaskID().equals(downLoadInfo.getTaskID())) {
					info.setOnDownloading(false);
					notifyDataSetChanged();
					break;
				}
			}
		}
	}

	/**
	 * Sends ACTION_MEDIA_SCANNER_SCAN_FILE for the file URI only when the file exists, so a
	 * missing file is silently skipped.
	 */
	private void scanPhoto(String imgFileName) {
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File file = new File(imgFileName);
		if (file.exists()) {
			Uri contentUri = Uri.fromFile(file);
			mediaScanIntent.setData(contentUri);
			mcontext.sendBroadcast(mediaScanIntent);
		}
	}
}
