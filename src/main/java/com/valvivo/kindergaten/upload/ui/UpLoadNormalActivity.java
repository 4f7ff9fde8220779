/*
 * Shows an upload queue screen. It reads upload parameters from the launching intent and turns
 * them into one or more upload tasks. Each task goes to the shared upload manager and also appears
 * as a row in the list adapter. EventBus events that report state changes and completions keep the
 * list in step. The manager must be fetched and bound to a user before the intent is read, because
 * each queued task is added to both manager and adapter under the same task id. Later events use
 * that id to find the row to update or remove.
 */
package com.valvivo.kindergaten.upload.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.bean.Photo;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.receive.AppEvent;
import com.valvivo.kindergaten.upload.bean.UpTaskInfo;
import com.valvivo.kindergaten.upload.task.UpLoadManager;
import com.valvivo.kindergaten.upload.task.UpLoadNormalService;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Description:普通上传界面
 */
public class UpLoadNormalActivity extends BaseActivity {

    /** 上传任务列表 */
    private ListView listview;

    /** 上传适配器 */
    private UpLoadAdapter adapter;

    /** 上传数据管理 */
    private UpLoadManager manager;

    /**
     * Shows the current upload user id, and a tap opens a dialog to switch between two fixed
     * users.
     */
    private Button userbutton;

    /**
     * Filled only from intent extras in getParams_2; all stay null when the intent has no extras.
     */
    private String filepath , fileName , uploadApi , apikey , key , bucket  //注：空间名
            ;
    /**
     * 文件类型，仅 1 和 2 有效
     */
    private int fileType;

    /** 顶部标题 */
    private TextView tv_title;
    /** 顶部左边按钮 */
    private ImageView btn_left;
    /** 顶部右边按钮 */
    private EditText et_right;

    /**
     * Replaced by the intent's photoList extra, which can be null, so later code checks for null
     * rather than relying on this empty list.
     */
    private ArrayList<Photo> photoList = new ArrayList<Photo>();

    /**
     * Views are looked up first because initManage writes to listview and userbutton. initManage
     * must then run before tasks are queued so that manager and adapter exist. getParams_2 must
     * run before the fileType branch reads its fields.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploadnormal);
        Log.e("UpLoadNormalActivity","into onCreate");
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        userbutton = (Button) findViewById(R.id.userbutton);
        listview = (ListView) findViewById(R.id.listView);
        tv_title =(TextView)findViewById(R.id.navigation_title);
        btn_left =(ImageView)findViewById(R.id.navigation_left_btn);
        et_right = (EditText)findViewById(R.id.navigation_right_et);

        tv_title.setText("上传文件");

        btn_left.setVisibility(View.VISIBLE);
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        et_right.setText("恢复上传");
        et_right.setVisibility(View.VISIBLE);
        // Not focusable, so a tap does not open the keyboard and the field acts as the
        // resume-upload button wired below.
        et_right.setFocusable(false);

        initManage();
        getParams_2();

        // fileType stays 0 when the intent carries no extras or no fileType, which falls through
        // to the final else and queues nothing.
        if( fileType == 1 ){//文件上传
            if( photoList == null || photoList.size() ==0 ){//单个文件
                if( TextUtils.isEmpty(filepath) || TextUtils.isEmpty(apikey) || TextUtils.isEmpty(bucket) || fileType == 0 ){
                    Log.e("UpLoadNormalActivity","参数不符合要求");
                } else {
                    UpTaskInfo info = new UpTaskInfo();
                    info.setFileName(fileName);
                    info.setFilePath(filepath);
                    // The task id is the file name followed by the upload API string, e.g. "a.jpg"
                    // and "/upload" give "a.jpg/upload". The manager and the adapter row receive
                    // the same id so events can locate the row later.
                    info.setTaskID(fileName + uploadApi);
                    info.setFileType(1);
                    info.setBucket(bucket);
                    info.setOnDownloading(true);
                    Log.e("UpLoadNormalActivity","start to addTask key : " + key);
                    manager.addTask(fileName + uploadApi, fileName, filepath, uploadApi,
                            apikey, key, bucket, fileType);
                    adapter.addItem(info);
                }
            } else {//多文件
                // Each photo becomes its own task, with imgPath used as name, path and id prefix.
                // Entries that are null or have an empty path are skipped, and two photos with the
                // same path get the same task id.
                for( int i = 0 ; i < photoList.size(); i ++ ){
                    Photo photo = photoList.get(i);
                    if( photo == null || TextUtils.isEmpty(photo.imgPath) ){
                        continue;
                    }
                    UpTaskInfo info = new UpTaskInfo();
                    info.setFileName(photo.imgPath);
                    info.setFilePath(photo.imgPath);
                    info.setTaskID(photo.imgPath + uploadApi);
                    info.setFileType(1);
                    info.setOnDownloading(true);
                    info.setBucket(bucket);
                    manager.addTask(photo.imgPath + uploadApi, photo.imgPath, photo.imgPath, uploadApi,
                            apikey, key,bucket, fileType);
                    adapter.addItem(info);
                }
            }
        } else if( fileType == 2 ){
            // Type 2 requires key and uploadApi but, unlike type 1, not apikey or bucket, and it
            // uses the path itself as the file name.
            if( filepath == null || TextUtils.isEmpty(filepath) || TextUtils.isEmpty(key) || TextUtils.isEmpty(uploadApi) ){
                Log.e("UpLoadNormalActivity","为什么不符合要求");
            } else {
                UpTaskInfo info = new UpTaskInfo();
                info.setFileName(filepath);
                info.setFilePath(filepath);
                info.setTaskID(filepath + uploadApi);
                info.setFileType(2);
                info.setOnDownloading(true);
                info.setBucket(bucket);
                Log.e("UpLoadNormalActivity","添加到上传");
                manager.addTask(filepath + uploadApi, filepath, filepath, uploadApi,
                        apikey, key,bucket, fileType);
                adapter.addItem(info);
            }
        } else {
            Log.e("UpLoadNormalActivity","fileType怎么了");
        }

        userbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Either choice rebinds the manager to the chosen user and resets the adapter list
                // from manager.getAllTask() for that user.
                new AlertDialog.Builder(UpLoadNormalActivity.this).setTitle("切换用户").setPositiveButton("demouser",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                manager.changeUser("demouser");
                                userbutton.setText("用户: " + "demouser");
                                adapter.setListdata(manager.getAllTask());
                            }
                        }).setNegativeButton("luffy", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        manager.changeUser("luffy");
                        userbutton.setText("用户 : " + "luffy");
                        adapter.setListdata(manager.getAllTask());
                    }
                }).show();
            }
        });

        et_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Asks the manager to restart all of its tasks; rows are then refreshed through
                // the state events handled in onEventMainThread.
                manager.restartAllTask();
            }
        });

    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        // Unregisters so EventBus stops delivering events to a destroyed activity whose adapter
        // would still be touched.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * On any message, re-fetches the service's manager, switches it to the fixed user "luffy" with
     * breakpoint resume on, and builds a fresh adapter for the list. The message contents are
     * ignored.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        public void handleMessage (android.os.Message msg) {
            super.handleMessage(msg);
            manager = UpLoadNormalService.getUpLoadManager();
            manager.changeUser("luffy");
            // 设置为true支持断点,false 不支持断点
            manager.setSupportBreakpoint(true);
            adapter = new UpLoadAdapter(UpLoadNormalActivity.this, manager);
            listview.setAdapter(adapter);
            userbutton.setText("用户 : " + manager.getUserID());

        }
    };

    /** Eventbus 消息机制 */
    @Override
    public void onEventMainThread (AppEvent event) {
        // Only msg.what == 1 is handled for each event type. Type 68 carries a single task id
        // whose row is removed, type 67 a task id whose row state is refreshed, and type 74 a list
        // of task ids removed one by one. Other types and what values are ignored.
        if (event.getType() == 68) { // 上传完成，移除任务
            Message msg = event.getMsg();
            switch (msg.what) {

                case 1:
                    String taskId = (String) msg.obj;
                    Log.e("上传服务器成功","刷新界面。taskId;"+taskId);
                    adapter.removeItemByTaskId(taskId);
                    break;
            }
        } else if (event.getType() == 67) { // 任务状态更新
            Message msg = event.getMsg();
            switch (msg.what) {
                case 1:
                    String taskId = (String) msg.obj;
                    adapter.updateStateByTaskId(taskId);
                    break;
            }
        } else if (event.getType() == 74) {
            // 批量移除任务
            Message msg = event.getMsg();
            Log.e("上传服务器成功","刷新界面。taskId;");
            switch (msg.what) {
                case 1:
                    // The cast is unchecked, so the sender must put an ArrayList<String> of task
                    // ids in msg.obj.
                    ArrayList<String> taskIdList = (ArrayList<String>)msg.obj;
                    for( int i = 0 ; i < taskIdList.size(); i ++ ){
                        String taskId1 = taskIdList.get(i);
                        Log.e("上传服务器成功","刷新界面。taskId;"+taskId1);
                        adapter.removeItemByTaskId(taskId1);
                    }
                    break;
            }
        }

    }

    /**
     * Builds the user id from the logged-in account: uid 42 gives "upload42", while a missing
     * account or uid 0 leaves plain "upload". The manager is bound to this id, and the adapter is
     * created over the same manager, before onCreate adds any task.
     */
    private void initManage () {
        AccountInfo accountInfo = AppServer.getInstance().getAccountInfo();
        String userId = "upload";
        if( accountInfo != null && accountInfo.getUid() != 0 ){
            userId = userId + accountInfo.getUid();
        }
        manager = UpLoadNormalService.getUpLoadManager();
        manager.changeUser(userId);

        manager.setSupportBreakpoint(true);
        adapter = new UpLoadAdapter(UpLoadNormalActivity.this, manager);
        listview.setAdapter(adapter);
        userbutton.setText("用户 : " + manager.getUserID());
    }

    /**拿到上传云空间的相关信息*/
    public void getParams_2(){
        // Returns early without touching any field when the intent has no extras, leaving the
        // strings null and fileType 0. Bundle.getInt likewise yields 0 when fileType is absent.
        Intent intent = getIntent();
        if( intent == null || intent.getExtras() == null ){
            return;
        }
        filepath = intent.getExtras().getString("filepath");
        fileName = intent.getExtras().getString("fileName");
        uploadApi = intent.getExtras().getString("uploadApi");
        apikey = intent.getExtras().getString("apikey");
        key = intent.getExtras().getString("key");
        bucket = intent.getExtras().getString("bucket");
        fileType = intent.getExtras().getInt("fileType");
        Log.e("UpLoadNormalActivity","拿到的key："+key);

        // getParcelableArrayListExtra returns null when the extra is absent, which overwrites the
        // field's initial empty list.
        photoList = intent.getParcelableArrayListExtra("photoList");
        Log.e("UpLoadNormalActivity","拿到数据源："+ (photoList == null ? "" : photoList.size()));
    }

}
