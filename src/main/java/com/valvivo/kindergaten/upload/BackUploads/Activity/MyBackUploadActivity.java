/*
 * Shows the background upload tasks held by BackUploadManager and lets the user start or pause a
 * task and clear finished ones. onCreate loads the tasks on an AsyncTask, which then attaches the
 * adapter and starts a three-second timer. On each tick, if no task is uploading, the timer hands
 * the first row marked 准备中 to the manager. A delegate registered with the manager copies each
 * status into the matching rows under a lock on the shared list, throttles progress events and
 * asks for a redraw through a main-thread handler. When every row is posted the screen can close
 * itself, and the delegate is cleared in onDestroy.
 */
package com.valvivo.kindergaten.upload.BackUploads.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.upload.BackUploads.Model.BackUploadDelegate;
import com.valvivo.kindergaten.upload.BackUploads.Model.BackUploadManager;
import com.valvivo.kindergaten.upload.BackUploads.Model.BackUploadResult;
import com.valvivo.kindergaten.upload.BackUploads.Model.BackUploadStatus;
import com.valvivo.kindergaten.upload.BackUploads.Model.BackUploadTask;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MyBackUploadActivity extends BaseActivity {

    /**
     * Lets the anonymous delegate start activities from, and finish, this activity.
     */
    MyBackUploadActivity me;
    Context context;

    TaskAdapter adapter;
    ListView lv_task;
    TextView tv_loading;

    /**
     * One list instance serves the adapter, the delegate and loadTask for the activity's whole
     * life; loadTask refills it in place, so the adapter and every synchronized block share the
     * same object.
     */
    ArrayList<BackUploadTask> array_task;

    ImageView btn_back;
    ImageView btn_del;

    /**
     * Both handlers are created on the main thread, in onCreate and in BULoadTask.onPostExecute,
     * so their handleMessage runs there.
     */
    Handler status_handler;
    Handler timer_handler;

    Timer timer;
    TimerTask timer_task;



    long last_progress_time = 0; // 更新一个显示的进度，都不要超过0.8秒

    Class jump_activity = null;
    Class force_jump_activity = null;
    String disable_auto_close = null; // 当全部都是“post”的时候，不允许自动关闭


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bup_activity_my_back_upload);
        context = this;
        me = this;
        initView();

        // 加载数据
        initStatusHandler();
        // Needs lv_task, so initView must run first; rows, and so clicks, exist only after
        // BULoadTask has set the adapter.
        initListDelegate(); // 初始化List点击后的事件
        // Loading runs off the main thread; the adapter and the timer are attached only in its
        // onPostExecute.
        BULoadTask blt = new BULoadTask();
        blt.execute();

        // Registered after the load starts; until loadTask creates array_task, the delegate's null
        // check drops incoming statuses.
        initUploadDelegate();

        // 读取跳转类
        Intent intent = getIntent();
        jump_activity = (Class)intent.getSerializableExtra("jump");
        // Discards the value just read, so the back button never navigates to the jump extra and
        // only force jump leads anywhere.
        jump_activity = null;
        force_jump_activity = (Class)intent.getSerializableExtra("force jump");

        // Any non-null value of this extra, even an empty string, turns off the automatic close in
        // the delegate.
        disable_auto_close = intent.getStringExtra("disable_auto_close");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A java.util.Timer keeps running until cancelled, so without this the ticks would
        // continue after the screen is gone.
        if(timer != null){
            timer.cancel();
        }
        BackUploadManager.getInstance().setDelegateForMyUpload(null); // the manager outlives this screen
    }

    // 重写返回键
    @Override
    public void onBackPressed() {
        if(timer != null){
            timer.cancel();
        }
        finish();
    }

    /**
     * The first tick runs at once and the rest every 3000 ms; the TimerTask runs on the Timer's
     * thread and only sends message 0, while the handler does the work on the main thread.
     */
    void createTimer(){
        timer_handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        // Starts at most one queued task per tick, and only when the manager
                        // reports nothing uploading; with rows [finished, 准备中, 准备中], the first 准备中
                        // row starts and the other waits for a later tick.
                        if(array_task != null && array_task.size() != 0){
                            BackUploadTask utask = BackUploadManager.getInstance().getUploadingTask();
                            if(utask == null){
                                // 看看是否是“准备中”的
                                for(BackUploadTask task : array_task){
                                    // equals is called on the row's status text, so every row
                                    // reached here needs a non-null tmp_status_speed.
                                    if(task.tmp_status_speed.equals("准备中")){
                                        BackUploadManager.getInstance().uploadTask(task);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        };
        timer_task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 0;
                timer_handler.sendMessage(message);
            }
        };
        timer = new Timer();
        timer.schedule(timer_task, 0, 3000); // 3s一次
    }

    void initView(){
        btn_back = (ImageView)findViewById(R.id.iv_back);
        btn_del = (ImageView)findViewById(R.id.iv_del);
        lv_task = (ListView)findViewById(R.id.lv_task);
        tv_loading = (TextView)findViewById(R.id.tv_loading);
    }

    public void onBtnClicked(View view){
        if(btn_back == view){
            if(timer != null){
                timer.cancel();
            }

            // Always null at this point, because onCreate clears jump_activity.
            if(jump_activity != null){
                Intent intent = new Intent(this, jump_activity);
                intent.putExtra("reload_album", "");
                startActivity(intent);
            }

            if(force_jump_activity != null){
                Intent intent = new Intent(this, force_jump_activity);
                intent.putExtra("reload_album", "");
                startActivity(intent);

            }
            finish();
        }else if(btn_del == view){
            onBtnDel();
        }
    }

    /**
     * Only the positive button runs BUDelTask; the negative one just closes the dialog.
     */
    void onBtnDel(){
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage("确实要删除所有已上传完成的任务？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        BUDelTask task = new BUDelTask();
                        task.execute();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    void initStatusHandler(){
        // Delegate callbacks send message 0 here, so the adapter redraw itself runs on the main
        // thread.
        status_handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        if(adapter != null){
                            adapter.notifyDataSetInvalidated();
                        }
                        break;
                }
            }
        };
    }
    /**
     * The manager keeps this delegate until onDestroy sets it back to null.
     */
    void initUploadDelegate(){
        BackUploadManager.getInstance().setDelegateForMyUpload(new BackUploadDelegate() {
            @Override
            public void onUploadStatus(BackUploadStatus status) {
                // Statuses without a task, or those arriving before array_task exists, are
                // dropped.
                if (status != null && status.task != null && array_task != null) {

                    // 防止Progress频繁的问题
                    if (status.result == BackUploadResult.Progress) {
                        // A progress event accepted at time t blocks others until t + 800: one at
                        // t + 500 is dropped and one at t + 900 is accepted. Non-progress results
                        // are never throttled and do not reset the clock.
                        long now = System.currentTimeMillis();
                        if (now - last_progress_time < 800) {
                            return; // 如果更新程度过快，就忽略该次返回
                        } else {
                            last_progress_time = now;
                        }
                    }

                    // Cleared by any row not yet posted, so it stays true only if every row,
                    // including the one just updated, is posted; an empty list leaves it true.
                    boolean all_post = true;

                    // Statuses come from the upload threads while loadTask refills the list.
                    synchronized (array_task) {
                        for (BackUploadTask task : array_task) {
                            // Rows are matched by cid; every matching row is updated and sends its
                            // own redraw message.
                            if (task.cid == status.task.cid) {
                                task.tmp_status_speed = status.task.tmp_status_speed;
                                task.tmp_rest_time = status.task.tmp_rest_time;
                                // Copies progress only when it is positive, so a status carrying 0
                                // leaves the bar where it was.
                                if (status.task.tmp_progress > 0) {
                                    task.tmp_progress = status.task.tmp_progress;
                                }

                                if (status.result == BackUploadResult.Post) { // 如果是上传完成，列表里面也做个标记
                                    task.is_post = true;
                                    task.is_all_finish = true;
                                }

                                Message msg = new Message();
                                msg.what = 0;
                                status_handler.sendMessage(msg);
                            }
                            if (task.is_post == false) {
                                all_post = false;
                            }
                        }
                    }

                    // Closes only when the arriving status is itself a Post; a progress event does
                    // not close the screen even if every row is already posted.
                    if (all_post && status.result == BackUploadResult.Post) { // 如果全部都是上传完成，就跳回去
                        if(disable_auto_close == null){
                            if (force_jump_activity != null) {
                                // 调转
                                Intent intent = new Intent(me, force_jump_activity);
                                intent.putExtra("reload_album", "");
                                startActivity(intent);
                            }
                            // Finishes whether or not a forced destination was given.
                            me.finish();
                        }
                    }
                }
            }
        });
    }
    /**
     * Runs on BULoadTask's background thread at start and on the main thread after a delete; the
     * manager's tasks replace the list contents in their order, and a null result leaves the list
     * empty.
     */
    void loadTask(){
        if(array_task == null){
            array_task = new ArrayList<BackUploadTask>();
        }
        ArrayList<BackUploadTask> array =   BackUploadManager.getInstance().loadTask();
        synchronized (array_task) {
            array_task.clear();
            if(array != null){
                for(BackUploadTask task : array){
                    array_task.add(task); // 正序
                }
            }
        }
        if(adapter == null){ // with no tasks too, so a reload after a delete has a list to show
            adapter = new TaskAdapter(this, array_task);
        }
    }

    void initListDelegate(){
        lv_task.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes array_task directly, matching the adapter, which shows that
                // list in the same order.
                BackUploadTask task = array_task.get(i);

                // Taps on rows that are already posted or finished are ignored.
                if(task != null && task.is_all_finish == false && task.is_post == false) { // 已经上传完成了的不用处理
                    // 获得当前上传的任务
                    BackUploadTask uploading_task = BackUploadManager.getInstance().getUploadingTask();

                    if(uploading_task != null){

                        // Tapping the row being uploaded asks it to pause: tmp_cancel_flag and the
                        // 暂停中 text are set on both the manager's task and the list row.
                        if(uploading_task.cid == task.cid){// 如果是当前上传的任务
                            uploading_task.tmp_cancel_flag = true; // 标记cancel
                            uploading_task.tmp_status_speed = "暂停中";

                            // 列表中的任务也一起标记
                            task.tmp_cancel_flag = true;
                            task.tmp_status_speed = "暂停中";

                            if(adapter != null){adapter.notifyDataSetInvalidated();}

                        }else{ // 已有其他任务在上传
                            // Only one upload may run at a time; the tap is refused with a
                            // message.
                            new AlertDialog.Builder(context).setMessage("同一时间只允许启动一个上传任务").setPositiveButton("确定", null).show();
                        }
                    }else{ // 没有当前上传任务
                        // The row is marked 准备中 only when uploadTask reports a start; on false it
                        // is left unchanged.
                        if(BackUploadManager.getInstance().uploadTask(task)){ // 启动成功就标记为准备中
                            task.tmp_status_speed = "准备中";
                            if(adapter != null){adapter.notifyDataSetInvalidated();}
                        }
                    }
                }
            }
        });
    }


    /**
     * Shows the very ArrayList the activity refills, so new contents appear after a notify call
     * without a new list being handed over.
     */
    static class TaskAdapter extends BaseAdapter {

        DisplayMetrics metrics;
        Context context;
        ArrayList<BackUploadTask> array_tasks;
        private LayoutInflater inflater;

        public TaskAdapter(Context context, ArrayList<BackUploadTask> array_tasks) {
            this.context = context;
            this.array_tasks = array_tasks;

            this.metrics = context.getResources().getDisplayMetrics();

            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return array_tasks.size();
        }

        @Override
        public Object getItem(int i) {
            return array_tasks.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The item id is the row's position.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // A cell is inflated only when no recycled view is offered; its child views are cached
            // in a ViewHolder tag, so recycled rows skip the lookups.
            if (null == convertView) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.bup_activity_my_back_upload_cell, null);
                convertView.setTag(holder);

                holder.iv_image_task = (ImageView)convertView.findViewById(R.id.iv_image_task);
                holder.tv_desc = (TextView)convertView.findViewById(R.id.tv_desc);
                holder.tv_speed = (TextView)convertView.findViewById(R.id.tv_speed);
                holder.tv_rest_time = (TextView)convertView.findViewById(R.id.tv_rest_time);
                holder.tv_date = (TextView)convertView.findViewById(R.id.tv_date);
                holder.pb_progress = (ProgressBar)convertView.findViewById(R.id.pb_progress);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BackUploadTask task = array_tasks.get(i);


            // a null thumbnail clears the recycled row's picture
            holder.iv_image_task.setImageBitmap(task.cell_thumbnail);

            // With tag "Trip" and three image files this gives "Trip - 图片, 3张"; a video shows only
            // "Trip - 视频".
            String desc = String.format("%s - %s", task.tag, task.is_video ? "视频" : "图片");
            if(task.is_video == false){ // 图片计数
                desc += String.format(", %d张", task.array_files.size());
            }
            holder.tv_desc.setText(desc);
            holder.tv_date.setText(task.getCreateDate());

            holder.tv_speed.setText(task.tmp_status_speed);
            holder.tv_rest_time.setText(task.tmp_rest_time);
            // Scales tmp_progress by 1000 and truncates, so 0.4567 becomes 456.
            holder.pb_progress.setProgress((int)(task.tmp_progress * 1000));

            return convertView;
        }

        class ViewHolder {
            public ImageView iv_image_task; // 缩略

            public TextView tv_desc;
            public TextView tv_speed;
            public TextView tv_rest_time;

            public TextView tv_date;

            public ProgressBar pb_progress;
        }
    }


    /**
     * Loads in the background, then on the main thread hides the loading text, attaches the
     * adapter and starts the timer.
     */
    class BULoadTask extends AsyncTask<String, Integer, String>{ // 异步读取

        @Override
        protected String doInBackground(String... strings) {
            loadTask();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            tv_loading.setVisibility(View.INVISIBLE);
            lv_task.setAdapter(adapter);

            // Creates the timer only if none exists, so there is at most one.
            if(timer == null){
                createTimer();
            }
        }
    }

    /**
     * Shows a progress dialog, removes finished tasks through the manager off the main thread,
     * then reloads the list and notifies the adapter on the main thread.
     */
    class BUDelTask extends AsyncTask<String, Integer, String>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressLoadingDialog("删除中");
        }

        @Override
        protected String doInBackground(String... strings) {

            // 删除已上传完成的任务
            BackUploadManager.getInstance().removeFinishTask();

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // 重新载入数据
            loadTask();
            if(adapter != null){
                adapter.notifyDataSetChanged();
            }

            dismissProgressLoadingDialog();
        }
    }

}
