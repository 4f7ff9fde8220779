/*
 * Runs a background worker that uploads the first file of a BackUploadTask to Qiniu cloud storage
 * with resumable chunked uploads. start() spawns a thread whose onLiveProc loop calls
 * onLiveProcImp about once a second until the task is gone, empty, finished or suspended and no
 * upload is running. uploadToQNFilePath fetches an upload token over HTTP on that thread, sets up
 * a FileRecorder for resume records, derives the storage key from the file name and hands the file
 * to UploadManager.put. The SDK's progress, cancellation and completion callbacks share
 * is_uploading, cancel_flag, task, uploading_task and upload_file with the loop, and report each
 * state change through BackUploadManager.postUploadDelegate.
 */
package com.valvivo.kindergaten.upload.BackUploads.Model;

import android.os.Environment;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class VideoUploader
{
    String token;
    boolean cancel_flag;
    boolean is_stop_request;
    public boolean is_uploading;
    public BackUploadTask task;
    float upload_rate;
    boolean loading_token;
    public String suspend_reason;
    /**
     * File being uploaded; onLiveProcImp keeps it pointed at the head of task.array_files.
     */
    BackUploadFile upload_file;
    /**
     * Copy of task taken after put() starts, so the completion handler still has a task to update
     * after a suspension has set task to null.
     */
    BackUploadTask uploading_task = null;
    /**
     * Pause between loop passes in onLiveProc, in milliseconds.
     */
    int sleep_ms = 1000;
    int sleep_dec = 0;
    boolean is_running;
    /**
     * Together with last_upload_rate and upload_size_inc, holds the previous progress sample so
     * each callback can turn a change in percent into bytes per second.
     */
    long last_upload_time;
    float last_upload_rate;
    int upload_size_inc;
    int upload_speed;
    /**
     * File size in bytes used to turn progress fractions into byte counts; it starts at 1 so the
     * speed math still has a size when the file cannot be read.
     */
    long encode_size;
    String upload_key;

    public VideoUploader()
    {
    }

    public boolean IsRunning()
    {
        return is_running;
    }
    /**
     * Only one worker thread can be started at a time, because onLiveProc clears is_running only
     * after its loop exits; a later call then starts a fresh thread.
     */
    public void start() {
        if (!is_running) {
            is_running = true;
            is_stop_request = false;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d("show_live_agent","live proc");
                    onLiveProc();
                }
            });
            thread.start();
        }
    }
    protected void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }
    /**
     * Only raises the flag while an upload runs; the SDK reads it through the cancellation signal
     * in uploadToQNFilePath and then ends the upload with a non-OK result.
     */
    public void cancel()
    {
        if(is_uploading)
        {
            cancel_flag=true;
        }
    }
    /**
     * Picks a decimal unit by size, so 2,500,000 gives the M form with 2, 1,500 gives the K form
     * with 1, and 800 stays in bytes; integer division drops the fraction.
     */
    public String getUploadSpeed()
    {
        if(upload_speed<0)
            upload_speed=0;

        String s_speed;
        if (upload_speed > 1000*1000) {
            s_speed = String.format("%dM/秒", upload_speed/(1000*1000));
        } else if (upload_speed > 1000) {
            s_speed = String.format("%dK/秒", upload_speed/1000);
        } else {
            s_speed = String.format("%dB/秒", upload_speed);
        }
        return "网速: " + s_speed;
    }
    public String getRestTime()
    {
        return "";
    }
    /**
     * onStop runs and is_running is cleared only after the loop ends, so no second worker can
     * start while this one is still inside a pass.
     */
    void onLiveProc()
    {
        onStart();
        while (is_running && !is_stop_request) {
            onLiveProcImp();
            if (this.sleep_ms > 0) {
                sleep(this.sleep_ms);
            }
        }
        onStop();
        is_running = false;
        Log.d("back_upload","video uploader exit");
    }
    void onStart()
    {

    }
    void onStop() {

    }
    /**
     * One pass of the worker: it starts an upload when idle, requests loop exit when there is
     * nothing left to do, and turns the task's own cancel flag into cancel_flag.
     */
    void onLiveProcImp()
    {
        // A missing task or an empty file list ends the loop on its next check.
        if (this.task == null || this.task.array_files.size() == 0) {
            is_stop_request = true;
            return;
        }

        if (upload_file == null || upload_file != this.task.array_files.get(0)) {
            upload_file = this.task.array_files.get(0);
        }

        if (upload_file == null)
            return;
        // Starts an upload only when none is running, so the loop keeps polling without restarting
        // while the SDK works in the background.
        if (!is_uploading && !this.task.is_suspended) {
            uploadToQNFilePath();
        }
        // Stop is requested only while idle; a running upload keeps the loop alive until its
        // completion handler clears is_uploading.
        if (!is_uploading && (task == null || task.is_finish || task.is_suspended)) {
            is_stop_request = true;
        }
        if (task != null && task.tmp_cancel_flag) {
            cancel_flag = true;
            task.tmp_cancel_flag = false;
        }
        // Dropping a suspended task ends the loop; the completion handler falls back to
        // uploading_task if the upload is still running.
        if (task != null && task.is_suspended) {
            task = null;
            Log.d("back_upload","video upload task suspended = nil");
        }
    }

    /**
     * Blocks the calling thread on an HTTP GET and returns the whole response body, decoded as
     * UTF-8, which is passed to put() as the upload token. It returns null on any non-200 status
     * or exception, and uploadToQNFilePath treats that as a failure.
     */
    String getToken()
    {
        try {
            URL ur=new URL(BackUploadManager.getInstance().qiniu_token_url);
            HttpURLConnection connection= (HttpURLConnection) ur.openConnection();
            if((HttpURLConnection.HTTP_OK==connection.getResponseCode())) {
                InputStream inputStream=connection.getInputStream();
                ByteArrayOutputStream bos=new ByteArrayOutputStream();
                byte[] buffer=new byte[4096];
                while (true) {
                    int count=inputStream.read(buffer);
                    if (-1 == count)
                        break;
                    bos.write(buffer, 0, count);
                    bos.flush();
                }
                String jsonString=bos.toString("utf-8");
                return jsonString;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("back_upload","video loader get token fail: "+e.getLocalizedMessage());
        }
        return null;
    }
    /**
     * Runs on the worker thread up to put(), which returns at once; the rest happens in the SDK
     * callbacks set up here.
     */
    void uploadToQNFilePath()
    {
        if (is_uploading) {
            return;
        }
        // Clears the pause, cancel and speed state left over from an earlier attempt so progress
        // and speed start from zero.
        this.suspend_reason="";
        this.task.tmp_cancel_flag = false;
        this.task.is_user_paused = false;
        this.task.is_error_paused = false;
        cancel_flag=false;
        this.loading_token=false;
        this.upload_rate=0;
        is_uploading = true;
        this.last_upload_rate = 0;
        this.upload_size_inc = 0;
        this.last_upload_time = System.currentTimeMillis();
        this.upload_speed = 0;
        this.encode_size = 1;
        String file = this.upload_file.file_url;
        File fi=new File(file);
        if(fi.exists()) {
            try {
                // Uses available() on a fresh stream as the file length; if opening fails,
                // encode_size keeps its value of 1.
                encode_size = new FileInputStream(fi).available();
            } catch (Exception e) {
                Log.d("back_upload","video loader file no found: "+file);
            }
        }
        this.loading_token=true;
        this.task.tmp_status_speed = "获取上传信息";
        // Reports the info state before getToken blocks, so listeners can show a status while the
        // token loads.
        BackUploadManager.getInstance().postUploadDelegate(this, BackUploadResult.Info, this.task, 0, null, null);

        this.token = getToken();
        this.loading_token=false;
        // Token failure marks the task as error-paused and suspended and saves it with toFile
        // before posting Fail. Clearing task then makes the next loop pass end the worker.
        if (this.token == null) {
            this.task.is_suspended=true;
            this.task.is_error_paused = true;
            this.task.is_user_paused = false;
            this.task.is_all_finish = false;
            this.task.suspend_reason = "无法获取上传信息，请检查网络";
            this.suspend_reason = "无法获取上传信息，请检查网络";
            Log.d("back_upload","video upload get qiniu token fail");
            this.task.tmp_status_speed = "网络不给力，请检查网络设置";
            this.task.toFile();

            BackUploadManager.getInstance().postUploadDelegate(this, BackUploadResult.Fail, this.task, 0, null, null);

            is_uploading = false;
            task = null;
            return;
        } else {
            Log.d("back_upload","video upload qiniu token received");
            // Resume records go to a tmp/back_upload/qiniu folder named after the app under
            // external storage, so an interrupted chunked upload can continue later.
            String app_path = Environment.getExternalStorageDirectory().getAbsolutePath();
            app_path = String.format("%s/%s/tmp/back_upload/qiniu",
                    app_path, BackUploadManager.getInstance().getAppName());
            File fi1 = new File(app_path);
            if (!fi1.exists())
                fi1.mkdirs();
            Recorder recorder;
            try {
                recorder = new FileRecorder(app_path);
            } catch (Exception e) {
                // Recorder failure takes the same error-pause, save, Fail and clear-task path as a
                // token failure.
                this.task.is_suspended=true;
                this.task.is_error_paused = true;
                this.task.is_user_paused = false;
                this.task.suspend_reason = "无法创建续传目录";
                this.task.is_all_finish = false;
                suspend_reason = String.format("无法创建七牛记录");
                Log.d("back_upload","video upload create qiniu recorder fail");
                this.task.tmp_status_speed = "存储空间不足，请清理存储空间";
                this.task.toFile();


                BackUploadManager.getInstance().postUploadDelegate(this, BackUploadResult.Fail, this.task, 0, null, null);
                is_uploading = false;
                task = null;
                return;
            }
            // resume record key: upload key plus the reversed local file path
            KeyGenerator keyGen = new KeyGenerator() {
                public String gen(String key, File file) {
                    // For key clip.mp4 and file /x/clip.mp4 this gives clip.mp4_._4pm.pilc/x/, so
                    // the same file uploaded under the same key finds its earlier record.
                    String pa = key + "_._" + new StringBuffer(file.getAbsolutePath()).reverse();
                    return pa;
                }
            };
            // Files above 512 KB go up in 64 KB chunks that the recorder can resume; the two
            // timeouts are in seconds and the upload host comes from Zone.zone0.
            Configuration config = new Configuration.Builder()
                    .chunkSize(64 * 1024)
                    .putThreshhold(512 * 1024)
                    .connectTimeout(10)
                    .responseTimeout(30)
                    .recorder(recorder)
                    .recorder(recorder, keyGen)
                    .zone(Zone.zone0)
                    .build();
            // Callbacks are ignored once the task is suspended, cleared or a cancel is pending.
            UpProgressHandler progressHandler = new UpProgressHandler() {
                public void progress(String key, double percent) {
                    if (is_uploading && task != null && !task.is_suspended && !task.tmp_cancel_flag) {
                        Log.d("back_upload",String.format("video upload: %.2f",percent*100));
                        upload_rate = (float)percent;
                        upload_file.upload_progress = (float)percent;
                        // Speed is the bytes implied by the percent change divided by elapsed
                        // time. Example: encode_size 10,000,000 and percent rising from 0.10 to
                        // 0.12 gives 200,000 bytes; 100 ms elapsed is raised to the 200 ms floor,
                        // so speed is 1,000,000 B/s.
                        float rate_inc = (float)percent - last_upload_rate;
                        last_upload_rate = (float)percent;
                        upload_size_inc = (int) (encode_size * rate_inc);
                        long time = System.currentTimeMillis();
                        long ti = time - last_upload_time;
                        if (ti < 200) {
                            ti = 200;
                        }
                        upload_speed = (int) (upload_size_inc * 1000L / (ti));
                        last_upload_time = time;
                        task.tmp_progress = (float)percent;
                        task.tmp_status_speed = getUploadSpeed();
                        task.tmp_rest_time = getRestTime();

                        BackUploadManager.getInstance().postUploadDelegate(this, BackUploadResult.Progress, task, (float)percent, null, null);
                    }

                }
            };
            // No custom parameters or MIME type, with CRC checking on; the signal returns
            // cancel_flag each time the SDK asks.
            UploadOptions options = new UploadOptions(null, null, true, progressHandler, new UpCancellationSignal() {
                public boolean isCancelled() {
                    Log.d("back_upload",String.format("video upload, ask cancel %d",cancel_flag?1:0));
                    return cancel_flag;
                }
            });
            UpCompletionHandler completionHandler = new UpCompletionHandler() {
                public void complete(String key, ResponseInfo info, JSONObject res) {
                    if (task == null) { // cleared by a suspension while the upload ran
                        task = uploading_task;
                    }
                    // On success the public URL is qiniu_domain followed by the key. The file and
                    // task are marked finished and saved, and is_all_finish is set only when
                    // isNeedPost reports nothing more to post.
                    if (info.isOK()) {
                        token = null;
                        upload_rate = 1;
                        String qiniu_domain = BackUploadManager.getInstance().qiniu_domain;
                        if (qiniu_domain == null) {
                            Log.d("back_upload","video upload, qiniu domain not set");
                        }
                        String url = qiniu_domain + key;
                        upload_file.upload_url = url;
                        upload_file.upload_progress = 1;
                        task.is_success = true;
                        task.is_finish = true;
                        task.tmp_status_speed = "已上传";
                        task.tmp_progress = 1;
                        task.tmp_is_uploading = false;
                        upload_file = null;
                        if (!task.isNeedPost()) {
                            task.is_all_finish = true;
                        }
                        task.toFile();

                        BackUploadManager.getInstance().postUploadDelegate(this, BackUploadResult.Finish, task, 1, url, null);
                        // Clearing task lets the next loop pass request stop once is_uploading is
                        // false.
                        task = null;
                        Log.d("back_upload","video upload finish: "+url);

                    } else {
                        // A non-OK result is a user pause if cancel_flag was raised, otherwise an
                        // error pause. Either way the task is saved as suspended and unfinished so
                        // it can resume from the recorder later.
                        suspend_reason = "七牛上传中止";
                        task.tmp_status_speed = "网络不给力，请检查网络设置";
                        task.tmp_rest_time = "";
                        task.tmp_is_uploading = false;
                        if (cancel_flag) {
                            suspend_reason = "上传取消";
                            upload_speed = 0;
                            task.tmp_status_speed = "暂停";
                            task.tmp_rest_time = "";
                            task.is_user_paused = true;
                        } else {
                            task.is_error_paused = true;
                            task.is_user_paused = false;
                        }
                        task.is_suspended=true;
                        task.is_success = false;
                        task.is_finish = false;
                        task.toFile();

                        // Posts Cancel or Fail on task, or on uploading_task if task is no longer
                        // set.
                        if (cancel_flag) {
                            if (task != null) {
                                task.suspend_reason = "暂停";
                                BackUploadManager.getInstance().postUploadDelegate(this, BackUploadResult.Cancel, task, 0, null, null);
                            } else if (uploading_task != null) {
                                uploading_task.suspend_reason = "暂停";
                                BackUploadManager.getInstance().postUploadDelegate(this, BackUploadResult.Cancel, uploading_task, 0, null, null);
                            }
                            Log.d("back_upload","video upload cancel");
                        } else {
                            if (task != null) {
                                task.suspend_reason = "网络不给力，请检查网络设置";
                                BackUploadManager.getInstance().postUploadDelegate(this, BackUploadResult.Fail, task, 0, null, null);
                            } else if (uploading_task != null) {
                                uploading_task.suspend_reason = "网络不给力，请检查网络设置";
                                BackUploadManager.getInstance().postUploadDelegate(this, BackUploadResult.Fail, uploading_task, 0, null, null);
                            }
                            Log.d("back_upload","video upload fail: "+task.suspend_reason);
                        }
                        // Both references are cleared so the loop stops and no later callback
                        // touches this task.
                        task = null;
                        uploading_task = null;
                    }
                    // Resetting these last lets a later pass start a new upload without an old
                    // cancel request carried over.
                    is_uploading = false;
                    cancel_flag=false;
                }
            };
            // The storage key is the file's base name with its extension, so /sdcard/v/clip.mp4
            // becomes clip.mp4. A path without a dot, or with the last dot before the last slash,
            // keeps the full path as the key.
            String key = this.upload_file.file_url;
            int start = key.lastIndexOf("/");
            int end = key.lastIndexOf(".");
            String postfix = end != -1 ? key.substring(end, key.length()) : "";
            if (start != -1 && end != -1) {
                if(end>start)
                    key = key.substring(start + 1, end) + postfix;
            }
            String upload_prefix = this.upload_file.space_prefix;
            // A non-empty space_prefix is joined with a dash, giving for example p-clip.mp4 for
            // prefix p.
            if(upload_prefix!=null && upload_prefix.length()>0) {
                key = String.format("%s-%s", upload_prefix, key);
            }
            this.upload_key = key;
            UploadManager uploadManager = new UploadManager(config);
            last_upload_time=System.currentTimeMillis();
            is_uploading = true;
            this.task.tmp_is_uploading = true;
            // put() runs the transfer in the background and reports through the handlers above;
            // uploading_task is recorded just after it returns.
            uploadManager.put(this.upload_file.file_url, this.upload_key, this.token, completionHandler, options);
            Log.d("back_upload","video upload start upload");
            uploading_task = task;
        }
    }

}
