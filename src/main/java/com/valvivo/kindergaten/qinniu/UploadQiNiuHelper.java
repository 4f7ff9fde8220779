/*
 * Uploads a local video file to cloud storage through the SDK's UploadManager and reports the
 * outcome to one UploadListener. Each upload call builds a fresh configuration with a file-based
 * resume recorder under external storage. It then names the object from the current time to the
 * millisecond and starts the put. The completion and progress callbacks read the listener field
 * when they fire, so setUploadListener has to be called before upload or those callbacks go
 * unreported. The listener is the only state kept between calls.
 */
package com.valvivo.kindergaten.qinniu;

import android.os.Environment;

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
import com.valvivo.kindergaten.upyun.UploadListener;
import com.valvivo.kindergaten.util.AppConfig;
import com.valvivo.kindergaten.util.UtilsLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UploadQiNiuHelper {

    private UploadListener listener;

    public void setUploadListener(UploadListener listener) {
        this.listener = listener;
    }

    /**
     * Results come back only through the handlers passed to put below, never as a return value;
     * the listener decides what happens next.
     */
    public void upload(File file, String uploadToken) {
        // 存放断点续上传记录的目录
        String path = Environment.getExternalStorageDirectory()
                .getAbsolutePath()
                + File.separator + "chat/videobreak/";
        // Recorder stays null when the directory cannot be used. The upload still goes ahead, only
        // without resume records.
        Recorder recorder = null;
        try {
            recorder = new FileRecorder(path);
        } catch (IOException e) {
            UtilsLog.i("UploadQiNiuHelper", "new FileRecorder fail, because " + e.getMessage());
            e.printStackTrace();
        }

        // 自定义断点续上传记录的key
        KeyGenerator keyGen = new KeyGenerator() {

            // Example: key "A-timetree/x.mp4" and file "/sdcard/a.mp4" give
            // "A-timetree/x.mp4_._4pm.a/dracds/", so the same key with a different local file gets
            // a separate resume record.
            @Override
            public String gen(String key, File file) {
                // 用key加上文件绝对路径的倒序作为记录的key
                String path = key + "_._" + new StringBuffer(file.getAbsolutePath()).reverse();
                return path;
            }
        };
        // 要记得在这里把Recorder刚才存放数据的目录 加进去
        Configuration config = new Configuration.Builder().chunkSize(256 * 1024) // 分片上传时，每片的大小
                .putThreshhold(512 * 1024) // 启用分片上传阀值
                .connectTimeout(10) // 链接超时（秒）
                .responseTimeout(60) // 服务器响应超时（秒）
                .recorder(recorder, keyGen) // recorder分片上传时，已上传片记录器
                .zone(Zone.zone0) // 设置区域
                .build();
        // With 256 KiB chunks, a 1 MiB file above the 512 KiB threshold goes up as four chunks.
        UploadManager mUploadManager = new UploadManager(config);
        // 用当前时间（精确到毫秒）生成文件名
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
        String str = df.format(new Date());
        // The name carries only millisecond precision, so two uploads started within the same
        // millisecond get the same key.
        String key = "A-timetree/" + str + ".mp4";

        mUploadManager.put(file, key, uploadToken, new UpCompletionHandler() {

            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                UtilsLog.i("qiniu", "上传完成，" + key + ",\r\n " + info + ",\r\n " + res);
                if (info.isOK()) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    // The key is appended to the host constant with no separator added, so any
                    // slash has to come from VIDEO_HOST_URL.
                    String videoID = AppConfig.VIDEO_HOST_URL + key;
                    UtilsLog.e("UploadQiNiuHelper", "upload finish, videoid is " + videoID);
                    if (listener != null) {
                        UtilsLog.e("UploadQiNiuHelper", "upload ok, listener callback");
                        listener.onUploadSuccess(videoID);
                    }
                } else {
                    UtilsLog.i("UploadQiNiuHelper", "upload complete, but info is not ok");
                    if (listener != null) {
                        UtilsLog.e("UploadQiNiuHelper", "onUploadFailure, listener callback");
                        listener.onUploadFailure();
                    }
                }
            }
        }, new UploadOptions(null, null, false, new UpProgressHandler() {

            @Override
            public void progress(String key, double percent) {
                UtilsLog.i("qiniu", "上传进度： " + key + ": " + percent);
                HashMap<String, String> params = new HashMap<String, String>();
                UtilsLog.i("progress", percent + "/100");
                // The cast truncates rather than rounds: a percent of 0.456 becomes 45.
                if (listener != null)
                    listener.onUploadProgress((int) (percent * 100));
            }
        }, new UpCancellationSignal() {

            @Override
            public boolean isCancelled() {
                // Always false, so nothing can stop an upload once put has started.
                return false;
            }
        }));
    }

}
