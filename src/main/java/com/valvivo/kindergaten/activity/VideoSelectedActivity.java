/*
 * Lets the user pick a local video from a grid, transcodes it with FfmpegUtils, and then either
 * opens a posting screen or returns the transcoded path to the caller, depending on the
 * "intent_from" extra. init reads that caller tag, shows a loading dialog and starts
 * LocalVideoAsyncTask, whose onPostExecute fills the grid and wires the item clicks. A click
 * checks the file size, stores the video's duration in a field and hands mHandler to
 * FfmpegUtils.transcode. The handler then receives progress (512), success (513) and failure (515)
 * messages. The duration must be stored before the transcode starts, because the progress step
 * divides by it.
 */
package com.valvivo.kindergaten.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.valvivo.ffmpeg.FfmpegUtils;
import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.square.activity.CreatePostActivity;
import com.valvivo.kindergaten.square.adapter.VideoSelectAdapter;
import com.valvivo.kindergaten.square.entity.Video;
import com.valvivo.kindergaten.square.util.VideoUtil;
import com.valvivo.kindergaten.util.UtilsLog;

import java.util.List;

public class VideoSelectedActivity extends BaseActivity {

    @ViewInject(R.id.gv_videoselect)
    GridView                  gv_videoselect;

    @ViewInject(R.id.navigation_title)
    TextView                  tv_title;
    @ViewInject(R.id.navigation_left_btn)
    ImageView                 btn_left;

    private AlertDialog cancelDialog;

    private VideoSelectAdapter adapter;
    private List<Video>        videoList;

    /**
     * Duration of the selected video, taken from Video.getDuration on each click. It is the
     * denominator of the progress percentage in mHandler.
     */
    private int duration;
    /**
     * Caller tag that picks what happens after a successful transcode. Starting as "" means no
     * branch in mHandler matches when no extras were passed. getString can still set it to null
     * when the key is absent, which is why every check tests for null first.
     */
    private String fromType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_selected);
        ViewUtils.inject(this);

        init();
    }

    private void init() {
    	// Without extras, fromType keeps its "" default.
    	if (getIntent() != null && getIntent().getExtras() != null) {
    		fromType = getIntent().getExtras().getString("intent_from");
    	}
        
        btn_left.setVisibility(View.VISIBLE);
        btn_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tv_title.setText("选择视频");
        // This dialog stays up until LocalVideoAsyncTask.onPostExecute calls cancelLoadingDialog.
        showLoadingDialog("加载中。。。");
        new LocalVideoAsyncTask().execute(new Void[] {});
    }

    /**
     * Created with the no-argument constructor on the main thread, so handleMessage runs on that
     * thread's looper and can touch views. FfmpegUtils reports back through this handler.
     */
    private Handler mHandler = new Handler() {
                                 @Override
                                 public void handleMessage(Message msg) {
                                     switch (msg.what) {
                                         case 512://转码进度
                                             int duration1 = msg.arg1;
                                             // Scales the progress value by 1000 and then by 100.
                                             // For example, arg1 30 with duration 60000 gives
                                             // 3000000 / 60000 = 50 percent.
                                             int d =duration1*1000*100;
                                             // Both operands are int, so the division truncates
                                             // before the result is widened to double. A true
                                             // result of 49.9 becomes 49.
                                             double dd = d/duration;
                                             setLoadingProgress((int) dd);
                                             UtilsLog.i("VideoSelectedActivity", "转码进度：" + dd);
                                             break;
                                         case 513://转码成功
                                        	 UtilsLog.i("VideoSelectedActivity", "转码成功！fromType is : " +fromType);
                                             String output = (String) msg.obj;  
                                             // SquareFragment and CommonBrowser both open
                                             // CreatePostActivity with file_type 3.
                                             // ClassVideoMainActivity opens
                                             // PublicReleaseShowActivity. JoinRedbagActivity,
                                             // AnswerActivity and web_uploadvideo return the path
                                             // as "fileurl" with RESULT_OK. Any other tag,
                                             // including "", does nothing here but still reaches
                                             // finish below.
                                             if(fromType!=null&&fromType.equals("SquareFragment")){
                                            	 Intent intent = new Intent(VideoSelectedActivity.this, CreatePostActivity.class);
                                            	 intent.putExtra("file_type" ,3);
                                            	 intent.putExtra("media_url" ,output);
                                                 startActivity(intent);
                                             }else if(fromType!=null&&fromType.equals("ClassVideoMainActivity")){//跳转(班级视频)
                                                 Intent intent0 = new Intent(VideoSelectedActivity.this, PublicReleaseShowActivity.class);
                                                 intent0.putExtra("intent_type", "video");
                                                 UtilsLog.i("VideoSelectedActivity", "跳转界面PublicReleaseShowActivity，output："+output);
                                                 intent0.putExtra("media_url", output);
                                                 startActivity(intent0);//跳转到发视频
                                             }else if(fromType!=null&&fromType.equals("JoinRedbagActivity")){ //返回结果
                                                 UtilsLog.i("VideoSelectedActivity", "JoinRedbagActivity 转码成功，准备跳转到发布页 "+output);
                                                 Intent intent0 = new Intent();
                                                 intent0.putExtra("fileurl", output);
                                                 setResult(RESULT_OK, intent0);
                                             }else if(fromType!=null&&fromType.equals("CommonBrowser")){//跳转(公共浏览器)
                                            	 Intent intent1 = new Intent(VideoSelectedActivity.this, CreatePostActivity.class);
                                            	 intent1.putExtra("file_type" ,3);
                                            	 intent1.putExtra("media_url" ,output);
                                            	 UtilsLog.i("VideoSelectedActivity", "CommonBrowser 转码成功，准备跳转到发布页 "+output);
                                            	 startActivity(intent1);
                                            } else if (fromType != null && fromType.equals("AnswerActivity")) {//返回结果
                                                Intent intent1 = new Intent();
                                                intent1.putExtra("fileurl", output);
                                                setResult(RESULT_OK, intent1);
                                            } else if (fromType != null && fromType.equals("web_uploadvideo")) {//返回结果(网页上传视频)
                                                Intent intent = new Intent();
                                                intent.putExtra("fileurl", output);
                                                setResult(RESULT_OK, intent);
                                            }
                                            // Finishing after every success delivers any result
                                            // set above to the caller. On the navigation branches,
                                            // the newly started screen takes this one's place.
                                            dismissProgressLoadingDialog();//取消等待对话框
                                            VideoSelectedActivity.this.finish();
                                             break;
                                         // On failure the activity stays open, so the user can
                                         // choose another video from the grid.
                                         case 515://转码失败
                                             UtilsLog.e("VideoSelectedActivity", "转码失败！");
                                             showToast((String) msg.obj);
                                             dismissProgressLoadingDialog();
                                             break;
                                         default:
                                        	 UtilsLog.e("VideoSelectedActivity", "转码进度回传");
                                             break;
                                     }
                                 };
                             };

    /**
     * The dialog is built only on the first call and then reused. Later calls show the first title
     * and listeners, whatever arguments they pass.
     */
    @Override
    public void showDialog(String title, DialogInterface.OnClickListener mOkOnClickListener, DialogInterface.OnClickListener ImOkOnClickListener) {
        if (cancelDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setPositiveButton("是", mOkOnClickListener);
            builder.setNegativeButton("否", ImOkOnClickListener);
            cancelDialog = builder.create();
        }
        cancelDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UtilsLog.e("VideoSelectedActivity", "onDestroy");
        // Cancels the confirmation dialog if it is still showing, so it does not outlive its
        // window.
        if (cancelDialog != null && cancelDialog.isShowing()) {
            cancelDialog.cancel();
        }
        // Drops any transcode messages still queued, so the handler does not start activities or
        // set results after the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Loads the local videos in the background and shows them in the grid.
     */
    class LocalVideoAsyncTask extends AsyncTask<Void, Void, List<Video>> {
        @Override
        protected List<Video> doInBackground(Void... params) {
            // Runs on a background thread, so the video query does not block the UI.
            return VideoUtil.getInstance().getVideoList();
        }

        @Override
        protected void onPostExecute(List<Video> list) {
            // Only a null list shows the toast. A non-null empty list still reaches the adapter
            // and leaves the grid empty.
            if (list == null) {
                showToast("没有5分钟内的本地视频");
            } else {
                videoList = list;
                adapter = new VideoSelectAdapter(videoList, VideoSelectedActivity.this);

                gv_videoselect.setAdapter(adapter);

                gv_videoselect.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        UtilsLog.i("VideoSelectedActivity", "点击视频");
                        // position indexes the same list the adapter was built from, so it matches
                        // the tapped cell.
                        Video item = videoList.get(position);
                        // The limit is 500 * 1024 * 1024 = 524,288,000 bytes. A file of exactly
                        // that size is still accepted.
                        if (item.getSize() > 500 * 1024 * 1024) {
                            UtilsLog.i("VideoSelectedActivity", "上传的视频过大");
                            showToast("您上传的视频过大，仅支持500M以内");
                        } else {
                            UtilsLog.i("VideoSelectedActivity", "OK");
                            UtilsLog.i("VideoSelectedActivity", "开始转码。。。");
                            // Passing false matches the re-show in the "否" button below.
                            // Cancelling this dialog triggers the listener set next.
                            showProgressLoadingDialog(false);
                            // Cancelling the progress dialog asks for confirmation. "是" stops the
                            // transcode through FfmpegUtils.cancellTranscode. "否" shows the
                            // progress dialog again, so the transcode keeps running with its
                            // progress still visible.
                            setProgressLoadingCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    UtilsLog.i("VideoSelectedActivity", "取消转码");
                                    showDialog("是否取消上传？", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            FfmpegUtils.cancellTranscode();
                                        }
                                    }, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            showProgressLoadingDialog(false);
                                        }
                                    });
                                }
                            });

                            // Stored before transcode starts, so the first progress message
                            // already has its denominator.
                            duration = item.getDuration();
                            UtilsLog.i("VideoSelectedActivity", "掉jni转码, duration is " + duration + ", and path is : " + item.getPath());
                            // The handler passed here is how progress, success and failure come
                            // back as messages 512, 513 and 515.
                            FfmpegUtils.transcode(mHandler, item.getPath(), item.getWidth(), item.getHeight(),
                                    item.getType());
                        }
                    }
                });
            }
            // Runs in both branches, closing the loading dialog opened in init whether or not any
            // videos were found.
            cancelLoadingDialog();
        }
    }
}
