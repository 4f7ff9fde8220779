/*
 * Uploads a local video to Qiniu storage and reports each stage to the caller's Handler as message
 * codes: 0 failure, 1 success with the key in obj, 2 no token, 3 backup folder not created, 4
 * recorder not created, 5 start, 6 progress. The upload token is fetched over HTTP once and cached
 * in a static field until reset clears it. Upload state sits in static fields shared by every
 * call. cancel_flag is cleared when an upload starts, and set by pauseUpload, reset or completion;
 * the SDK polls it to decide whether to stop.
 */
package com.valvivo.core.upload.qiniu;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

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
import com.valvivo.kindergaten.qinniu.common.Zone;
import com.valvivo.kindergaten.util.AppConfig;
import com.valvivo.kindergaten.util.AppUtils;
import com.valvivo.kindergaten.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UploadVideoUtils {
    /**
     * Fraction done at the previous progress callback, used to find the increment since then.
     */
    private static float last_upload_rate = 0.0f;
    /**
     * Read by the cancellation signal; true tells the SDK to stop.
     */
    private static boolean cancel_flag = true;
    private static String upload_prefix="sgs-and-";
    /**
     * Time of the previous progress callback in milliseconds; set just before put, so the first
     * interval counts from the start.
     */
    private static long last_upload_time;
    private static int upload_speed;
    /**
     * File size in bytes, read on the first progress callback and zeroed at each new upload.
     */
    private static long upload_size;

    private static float up_load_rate;
    private static String token;
    /**
     * Folder where FileRecorder keeps records of uploaded chunks, so a stopped upload can resume.
     */
    private static final String BackupFilePath = Environment.getExternalStorageDirectory() + "/yey/video/evup_tmp";

    /**
     * Reads the whole response body of AppConfig.QINIU_TOKEN_URL as a UTF-8 string and returns it
     * as the token; returns null on a non-200 status or on any exception.
     */
    private static String getToken(){

        String token=null;
        String strUrl ="";
        strUrl=AppConfig.QINIU_TOKEN_URL;
        URL url = null;
        try {
            url = new URL(strUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            int responcode = connection.getResponseCode();
            if(200 == responcode){
                InputStream is = connection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len = 0;
                while(-1 != (len = is.read(buffer))){
                    baos.write(buffer,0,len);
                    baos.flush();
                }
                is.close();
                token = baos.toString("utf-8");
            }
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return token;
    }

    public static void uploadImageToQNFilePath(final String filePath, final Handler upload_handler) {

        cancel_flag=false;
        up_load_rate = 0;
        last_upload_rate = 0;
        upload_size = 0;

        // A cached token is reused across uploads; only a null one triggers a network fetch.
        if(token==null){
            token =  getToken();
        }

        // Still null means the fetch failed, so the caller gets message 2 and nothing is uploaded.
        if(token==null){
            Message msg = upload_handler.obtainMessage();
            msg.what = 2;
            upload_handler.sendMessage(msg);

            return ;
        }

        Log.d("web", "key-token，token received");

        //设置断点续传文件目录
        File file = new File(BackupFilePath);
        if(!file.exists()) {
            if(!file.mkdirs()){
                Message msg = upload_handler.obtainMessage();
                msg.what = 3;
                upload_handler.sendMessage(msg);
            }
        }

        Recorder recorder = null;
        try {
            recorder = new FileRecorder(BackupFilePath);
        } catch (Exception e) {
            Message msg = upload_handler.obtainMessage();
            msg.what = 4;
            upload_handler.sendMessage(msg);

            return;
        }


        KeyGenerator keyGen = new KeyGenerator() {
            // Names the chunk record by upload key plus the reversed absolute path, so the same
            // key used for different files gets separate records.
            public String gen(String key, File file) {
                // 不必必须要用url_safe_base64转换
                // 但第三方扩展最好做一下处理, 可以有效避免key中的特殊字符文件的产生问题
                String path = key + "_._" + new StringBuffer(file.getAbsolutePath()).reverse();
                return path;
            }
        };


        Log.d("web", "start upload" );

        {
            Message msg = upload_handler.obtainMessage();
            msg.what = 5;//start upload
            upload_handler.sendMessage(msg);
        }

        // 实例化一个配置对象
        Configuration config = new Configuration.Builder()
                .chunkSize(128 * 1024)         // 分片上传时，每片的大小
                .putThreshhold(512 * 1024)      // 启用分片上传阀值
                .connectTimeout(10)             // 链接超时
                .responseTimeout(60)            // 服务器响应超时
                .recorder(recorder)  //recorder分片上传时，已上传片记录器
                .recorder(recorder, keyGen)     // keyGen 分片上传时，生成标识符，用于片记录器区分是那个文件的上传记录
                .zone(Zone.zone0)               // 上传地址来自设置
                .build();


        // 设置上传进度的handler
        UpProgressHandler progressHandler = new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {
                up_load_rate =(float)percent;
                Log.d("web", String.format("%.2f",up_load_rate)   );

                // rate_inc is the fraction gained since the last callback; multiplied by the file
                // size it gives the bytes sent. Example: a 10,000,000-byte file going from 0.10 to
                // 0.15 in 500 ms gives 500,000 bytes and a speed of 1,000,000 B/s, so (1 - 0.15) *
                // 10,000,000 / 1,000,000 = 8 seconds left.
                float  rate_inc = (float)percent - last_upload_rate;
                last_upload_rate =(float)percent;



                // 计算上传速度
                if(upload_size == 0)
                    upload_size = FileUtils.getFileSize(filePath);

                int size_inc = (int)(rate_inc*upload_size);

                long cur_time = System.currentTimeMillis();
                long wast_time = cur_time-last_upload_time;
                // Intervals under 200 ms count as 200 ms, which avoids division by zero and speed
                // spikes from callbacks that arrive close together.
                if (wast_time < 200)
                    wast_time = 200;

                upload_speed = (int)(size_inc*1000L/wast_time);

                // 计算剩余时间
                int left_seconds = 99*60;
                // With no positive speed, left_seconds stays at 5940, which is 99 minutes.
                if(upload_speed> 0 ) {
                    left_seconds = (int) ((1 - up_load_rate) * upload_size / upload_speed);

                }
                // 通知进度

                if(upload_handler != null){
                    Message msg = upload_handler.obtainMessage();
                    msg.what = 6;//progress
                    // arg1 carries the whole percent from 0 to 100, and arg2 the estimated seconds
                    // left.
                    msg.arg1 = (int)(up_load_rate*100);
                    msg.arg2 = left_seconds;
                    upload_handler.sendMessage(msg);
                }

                last_upload_time = cur_time;
            }
        };


// 上传参数
        UploadOptions options = new UploadOptions(null, null, true,
                progressHandler,
                new UpCancellationSignal(){
                    @Override
                    public boolean isCancelled() {
                        Log.d("web", String.format("ask cancel %d",cancel_flag?1:0));
                        // The SDK asks this while uploading; once pauseUpload or reset sets the
                        // flag, it returns true and the upload stops.
                        return cancel_flag;
                    }
                }
        );


        // 异步返回上传的结果回调
        UpCompletionHandler completionHandler = new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                // Raising the flag again means later polls report cancelled until the next upload
                // clears it.
                cancel_flag = true;
                Log.d("web", "upload finish");
                if(info.isOK()){
                    Message msg = upload_handler.obtainMessage();
                    msg.what = 1;//MSG_SUCCESS_UPLOAD
                    msg.obj = key;
                    upload_handler.sendMessage(msg);
                }else {
                    Message msg = upload_handler.obtainMessage();
                    msg.what = 0;//MSG_ERR_UPLOAD
                    upload_handler.sendMessage(msg);
                }
            }
        };

        // 以文件路径和文件大小的MD5作为视频的key
        String key = String.format("%s.mp4",upload_prefix + AppUtils.Md5(filePath + FileUtils.getFileSize(filePath)));


        // The key built above is the prefix, then the MD5 of the path joined with the file size,
        // then ".mp4". The same file at the same path and size therefore maps to the same key, and
        // with it the same chunk record.
        Log.d("web", String.format("key-token，key：%s",key)   );
        UploadManager uploadManager = new UploadManager(config);

        last_upload_time = System.currentTimeMillis();
        uploadManager.put(filePath, key, token, completionHandler, options);

    }

    /**
     * Only sets the flag; the SDK stops when it next polls the cancellation signal.
     */
    public static void pauseUpload(){
        cancel_flag = true;
    }

    /**
     * Drops the cached token so the next upload fetches a fresh one, and stops any running upload.
     */
    public static void reset(){
        token = null;
        cancel_flag = true;

    }
}
