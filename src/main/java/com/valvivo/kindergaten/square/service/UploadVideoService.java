/*
 * Uploads a video file to Qiniu storage when a client binds with a filePath extra. Progress,
 * success and failure are reported as EventBus AppEvents 45, 37 and 46. The put is chunked and can
 * be cancelled through a stop flag that the Qiniu cancellation signal polls. UploadBinder lets
 * clients cancel, or put the stored file again after a cancel. A Bokecc UploadListener and the
 * uploader field report through the same events, and event 56 restarts that uploader when one is
 * set.
 */
package com.valvivo.kindergaten.square.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.bokecc.sdk.mobile.exception.DreamwinException;
import com.bokecc.sdk.mobile.upload.UploadListener;
import com.bokecc.sdk.mobile.upload.Uploader;
import com.bokecc.sdk.mobile.upload.VideoInfo;
import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.qinniu.common.Zone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.KeyGenerator;
import com.qiniu.android.storage.Recorder;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.storage.persistent.FileRecorder;
import com.valvivo.kindergaten.receive.AppEvent;
import com.valvivo.kindergaten.util.StringUtils;
import com.valvivo.kindergaten.util.AppConfig;
import com.valvivo.kindergaten.util.UtilsLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 上传视频
 */
public class UploadVideoService extends Service {
    private String TAG = "UploadVideoService";
    private Uploader uploader;

    /**
     * The same binder is returned by every onBind, so clients can cancel or restart the upload.
     */
    private UploadBinder binder = new UploadBinder();
    /**
     * UploadBinder.cancel sets this and the Qiniu cancellation signal reads it; upload clears it
     * for each new put.
     */
    private boolean stop;

    @Override
    public IBinder onBind(Intent intent) {
        Log.e("UploadVideoService", "onBind");
        // A null intent starts nothing.
        if(intent  == null) return binder;
        String filePath = intent.getStringExtra("filePath");
        // An empty filePath extra binds without uploading. A path that does not exist, or an empty
        // QN_TOKEN, posts event 46 instead.
        if (!StringUtils.isEmptyString(filePath)) {
            String token = AppContext.getInstance().QN_TOKEN;
            File uploadFile = new File(filePath);
            if(!StringUtils.isEmptyString(filePath)
                    && uploadFile.exists()
                    && !StringUtils.isEmptyString(token)){
                upload(uploadFile, token);
            } else {
                EventBus.getDefault().post(new AppEvent(46));
            }
        }
        return binder;
    }

    @Override
    public void onCreate() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onCreate();
    }

    /**
     * The file and token are kept so that UploadBinder.upload can put the same file again with the
     * same token after a cancel.
     */
    private File uploadFile;
    private String token;

    public void upload(File uploadFile, String token) {
        this.uploadFile = uploadFile;
        this.token = token;
        stop = false;
        // Chunk records go to chat/videobreak/ on external storage.
        String directory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator  +
                "chat/videobreak/";

        Recorder recorder = null;
        try {
            // The recorder keeps records of uploaded chunks under chat/videobreak so a chunked
            // upload can resume. If it cannot be created, the upload goes ahead with a null
            // recorder.
            recorder = new FileRecorder(directory);
        } catch (IOException e) {
            e.printStackTrace();
        }
        KeyGenerator keyGen = new KeyGenerator() {
            @Override
            public String gen(String key, File file) {
                // The record key is the object key, then "_._", then the reversed absolute path.
                // For example, key k and /a/v.mp4 give k_._4pm.v/a/.
                String path = key + "_._" + new StringBuffer(file.getAbsolutePath()).reverse();
                return path;
            }
        };

// 重新设置zone
        Configuration config = new Configuration.Builder()
                .chunkSize(256 * 1024)  //分块上传时，每片的大小
                .putThreshhold(512 * 1024)  // 启用分片上传阀值
                .connectTimeout(10) // 链接超时，秒
                .responseTimeout(60) // 服务器响应超时，秒
                .recorder(recorder, keyGen)  // recorder分片上传时，已上传片记录器
                .zone(Zone.zone0)
                .build();
        // Files over 512 KiB are sent in 256 KiB chunks, so a 1 MiB file goes up as 4 chunks;
        // smaller files go up in a single request.
        UploadManager uploadManager = new UploadManager(config);

        SimpleDateFormat simpleDateFormat  =new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
        // The object key is A-timetree/ plus the local time to the millisecond in
        // yyyy-MM-dd-HH-mm-ss-SSS form, followed by .mp4.
        String path = simpleDateFormat.format(new Date());

        uploadManager.put(uploadFile, "A-timetree/"+path+".mp4", token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                UtilsLog.i("qiniu", "上传完成，" + key + ",\r\n " + info + ",\r\n " + res);
                // Any response that is not OK posts event 46. Success posts event 37 with
                // AppConfig.VIDEO_CC_URL prefixed to the stored key.
                if(info.isOK()) {//如果成功
                    Log.i(TAG, "Uploader.FINISH");
                    //上传成功回调方法
                    Map<Object, Object> params = new HashMap<Object, Object>();
                    String   videoID  =AppConfig.VIDEO_CC_URL+key;
                    params.put("square_video_cc_url", videoID);
                    EventBus.getDefault().post(new AppEvent(37, params));
                } else {
                    EventBus.getDefault().post(new AppEvent(46));
                }


            }
        }, new UploadOptions(null, null, false, new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {
                UtilsLog.i("qiniu", "上传进度： " + key + ": " + percent);
                Map<Object, Object> params = new HashMap<Object, Object>();
                // The percent, from 0 to 1, is scaled and truncated: 0.456 gives 45. Type 3
                // matches the video file type that UploadPostService uses.
                params.put("square_post_progress", (int) (percent*100));
                params.put("square_post_type",3);
                EventBus.getDefault().post(new AppEvent(45, params));
                Log.e("progress", percent + "/100");
            }
        }, new UpCancellationSignal() {
            @Override
            public boolean isCancelled() {
                // The binder's cancel sets stop; its upload puts the file again, and the recorder
                // lets the put carry on from the chunks already sent.
                return stop;
            }
        }));
    }

    private String videoID = null;
    /**
     * Callbacks for the Bokecc Uploader; they report through the same events 45, 37 and 46 as the
     * Qiniu path.
     */
    public UploadListener uploadListener = new UploadListener() {
        // One intent is reused for every status broadcast, and its extra is overwritten each time.
        Intent broadCastIntent = new Intent("action_upload_video");

        @Override
        public void handleProcess(long uploadSize, long totalSize, String videoId) {
            // 上传进度更新
            videoID = videoId;
            Map<Object, Object> params = new HashMap<Object, Object>();
            // This is integer arithmetic on longs: 300 of 1000 bytes gives 30.
            params.put("square_post_progress", (int) (uploadSize*100/totalSize));
            params.put("square_post_type",3);
            EventBus.getDefault().post(new AppEvent(45, params));
            Log.e("progress", uploadSize + "/" + totalSize);
        }

        @Override
        public void handleException(DreamwinException exception, int code) {
            EventBus.getDefault().post(new AppEvent(46));
        }

        @Override
        public void handleStatus(VideoInfo videoInfo, int status) {
            if (status == 400) { // 上传完成
                Log.i(TAG, "Uploader.FINISH");
                //上传成功回调方法
                Map<Object, Object> params = new HashMap<Object, Object>();
                // The id comes from the most recent handleProcess call, so the finish event
                // carries the id seen during progress.
                params.put("square_video_cc_url", videoID);
                EventBus.getDefault().post(new AppEvent(37, params));

            } else if (status == 200) { // 上传中
                Log.i(TAG, "Uploader.UPLOAD");
                // Status 200 sends the action_upload_video broadcast with upload_media_status set
                // to 0.
                broadCastIntent.putExtra("upload_media_status", 0);
                sendBroadcast(broadCastIntent);
            }
        }
        @Override
        public void handleCancel(String videoId) {
            // A cancel posts no event.
            Log.e(TAG, "uploadCancel");

        }
    };


    /**
     * Runs on the main thread, and only event 56 is handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AppEvent event) {
        int type = event.getType();
        switch (type) {
            case 56: { // 网络恢复
                UtilsLog.e(TAG, "续传");
                if (uploader != null) {
                    // Only the uploader is restarted here; a Qiniu put is not.
                    uploader.start();
                }
                break;
            }
            default:
                break;
        }
    }

    public class UploadBinder extends Binder {
        /**
         * With an uploader, this starts it from status 100 or resumes it from status 300. Without
         * one, it repeats the last Qiniu put only after a cancel, reusing the stored file and
         * token.
         */
        public void upload() {
            Log.e(TAG, "开始上传");
            if (uploader != null) {
                if (uploader.getStatus() == 100) { //上传初始化状态
                    uploader.start();
                } else if (uploader.getStatus() == 300) { //上传暂停状态
                    uploader.resume();
                }
            } else if (stop && uploadFile != null) {
                UploadVideoService.this.upload(uploadFile, token);
            }

        }

        public void cancel() { //取消上传
            if (uploader != null) {
                uploader.cancel();
            }
            // Setting stop makes the running put's isCancelled return true.
            stop = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cancel runs before unregistering, so a running put sees stop set once the service is
        // gone.
        binder.cancel();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
