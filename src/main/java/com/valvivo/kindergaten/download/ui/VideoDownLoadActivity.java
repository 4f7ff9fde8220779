/*
 * Shows the download list for the signed-in account and queues a video when started with
 * videoDownUrl and videoDownname extras. onCreate binds the views, then initManage points the
 * DownLoadManager from DownLoadService at a per-account user and hands it to a
 * VideoDownLoadAdapter. Only after that does getParams_2 read the extras and addTask run, because
 * that block needs both the manager and the adapter. A button switches the manager to another user
 * and reloads the list, and onDestroy detaches the adapter's listener.
 */
package com.valvivo.kindergaten.download.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.download.bean.TaskInfo;
import com.valvivo.kindergaten.download.task.DownLoadManager;
import com.valvivo.kindergaten.download.task.DownLoadService;
import com.valvivo.kindergaten.net.AppServer;

public class VideoDownLoadActivity extends Activity {

	private String videoDownUrl;
	private String videoDownname;
	private Button addbutton;
	private ListView listview;
	private VideoDownLoadAdapter adapter;
	private ImageView btn_left;
	private TextView tv_title;
	private Button userbutton;

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			manager = DownLoadService.getDownLoadManager();
			manager.changeUser("luffy");
			manager.setSupportBreakpoint(true);
			adapter = new VideoDownLoadAdapter(VideoDownLoadActivity.this, manager);
			listview.setAdapter(adapter);
			userbutton.setText("用户 : " + manager.getUserID());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_video);
		addbutton = (Button) findViewById(R.id.button);
		userbutton = (Button) findViewById(R.id.userbutton);
		listview = (ListView) findViewById(R.id.listView);
		tv_title = (TextView) findViewById(R.id.navigation_title);
		btn_left = (ImageView) findViewById(R.id.navigation_left_btn);
		tv_title.setText("下载视频");
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Must come after the findViewById calls, since initManage sets the adapter on listview
		// and writes to userbutton.
		initManage();
		getParams_2();
		// Both extras must be non-empty; the file name also serves as the task ID, so queuing the
		// same name again uses the same ID.
		if (!TextUtils.isEmpty(videoDownUrl)
				&& !TextUtils.isEmpty(videoDownname)) {
			TaskInfo taskInfo = new TaskInfo();
			taskInfo.setFileName(videoDownname);
			taskInfo.setTaskID(videoDownname);
			taskInfo.setOnDownloading(true);
			int code = manager.addTask(videoDownname, videoDownUrl,
					videoDownname);
			// Only a return code of 1 appends the new row; any other code leaves the list as the
			// manager reported it.
			switch (code) {
				case 1:
					adapter.addItem(taskInfo);
					break;
			}
		}

		userbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				new AlertDialog.Builder(VideoDownLoadActivity.this)
						.setTitle("切换用户")
						.setPositiveButton("demo7",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										manager.changeUser("demo7");
										userbutton.setText("用户: demo7");
										// After changeUser the task list is fetched again, so the
										// rows belong to the newly selected user.
										adapter.setListdata(manager.getAllTask());
									}
								})
						.setNegativeButton("luffy",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										manager.changeUser("luffy");
										userbutton.setText("用户 : luffy");
										adapter.setListdata(manager.getAllTask());
									}
								}).show();
			}
		});
	}

	private DownLoadManager manager;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the listener that the adapter's constructor registered, so later progress
		// callbacks no longer reach this screen's adapter and views.
		manager.setAllTaskListener(null); // the service's manager outlives this screen
	}

	private void initManage() {
		AccountInfo account = AppServer.getInstance().getAccountInfo();
		String uid = "timetree";
		// The user key is "timetree" plus the account uid when there is one, so uid 42 gives
		// "timetree42"; a null account or uid 0 leaves plain "timetree".
		if (account != null && account.getUid() != 0) {
			uid += account.getUid();
		}
		manager = DownLoadService.getDownLoadManager();
		manager.changeUser(uid);
		manager.setSupportBreakpoint(true);
		adapter = new VideoDownLoadAdapter(this, manager);
		listview.setAdapter(adapter);
		userbutton.setText("用户 : " + manager.getUserID());

	}

	public void getParams_2(){
		Intent intent = getIntent();
		if(null != intent && null !=intent.getExtras()){
			videoDownUrl = intent.getExtras().getString("videoDownUrl");
			videoDownname = intent.getExtras().getString("videoDownname");
		}
	}

}
