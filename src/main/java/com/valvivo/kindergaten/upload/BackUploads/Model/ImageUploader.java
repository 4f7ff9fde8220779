/*
 * Uploads a task's image files to UpYun one at a time from a background worker thread. start
 * launches a loop that polls about once a second. When the assigned task has files and is not
 * suspended, the loop calls uploadImages, which blocks until the task finishes, is cancelled or
 * fails, clears task, and lets the loop stop. uploadImages first runs scaleImages to make
 * downsampled JPEG copies and measure sizes. It then repeatedly picks the first unfinished file,
 * signs a form upload with getPolicy and getSignature, and waits for the completion listener to
 * clear is_uploading_file. Status goes into the task's tmp_ fields, BackUploadManager's delegate
 * and toFile.
 */
package com.valvivo.kindergaten.upload.BackUploads.Model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.upyun.library.common.UploadEngine;
import com.upyun.library.listener.UpCompleteListener;
import com.upyun.library.listener.UpProgressListener;
import com.upyun.library.utils.UpYunUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ImageUploader {

    /**
     * The task being worked on. It is set from outside and reset to null by the cancel, finish and
     * failure paths, which is what both the upload loop and the worker loop treat as the end of a
     * run.
     */
    public volatile BackUploadTask task;
    /**
     * True from the start of uploadImages until it ends; it blocks re-entry and is the only state
     * in which cancel records a request.
     */
    public volatile boolean is_uploading;
    /**
     * Handshake between the upload loop and the completion listener: set before each formUpload,
     * cleared by the listener, polled by the loop.
     */
    volatile boolean is_uploading_file = false;
    BackUploadFile current_file = null;
    int uploaded_file_count;
    public String suspend_reason;
    boolean is_finish = false;
    /**
     * Checked only between files, so a cancel takes effect after the current file's upload
     * completes, not in the middle of it.
     */
    volatile boolean cancel_flag;
    /**
     * Sum of file_size over the task's files after scaleImages; the denominator of every progress
     * fraction.
     */
    long total_size;
    long uploaded_size;
    long uploaded_files_bytes = 0;
    long last_uploaded_files_bytes = 0;
    /**
     * Bytes reported for the current file at the previous progress callback; reset to 0 before
     * each upload so speed is a per-callback delta.
     */
    long last_bytes_write = 0;
    /**
     * Set by scaleImages to the size it measured most recently, and read again by the success
     * listener.
     */
    long current_file_size = 0;
    float upload_rate;
    float last_upload_rate;
    int upload_size_inc;
    long last_upload_time;
    int upload_speed; // bytes per second
    volatile boolean is_stop_request;
    volatile boolean is_running;
    /**
     * Pause between worker-loop iterations in milliseconds; 0 or less disables the pause.
     */
    int sleep_ms = 1000;
    int sleep_dec = 0;

    public boolean IsRunning(){
        return is_running;
    }

    /**
     * Launches the worker only when none is running; onLiveProc clears is_running on exit, so
     * start can be called again after the worker stops.
     */
    public void start(){
        if (!is_running) {
            is_running = true;
            is_stop_request = false;

            Thread threadClient = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d("show_live_agent", "live proc");
                    onLiveProc();
                }
            });
            threadClient.start();
        }
    }

    /**
     * Interruption is swallowed, so an interrupt only shortens the pause.
     */
    protected void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e){

        }
    }

    /**
     * With the value used here, seconds = 1, it sleeps one second once; it returns at once without
     * sleeping if the worker has stopped or a stop was requested.
     */
    protected void sleepSeconds(int seconds){
        if (seconds > 0) {
            int tick = 0;
            while(is_running && !is_stop_request){
                if (tick >= seconds){
                    break;
                }
                sleep(seconds * 1000);
                ++tick;
            }
        }
    }

    public void cancel(){
        if (is_uploading) {
            cancel_flag = true;
        }
    }

    /**
     * Uses decimal thresholds and integer division. For example, 1,500,000 gives "1M/秒", 2,500
     * gives "2K/秒", and exactly 1,000 stays "1000B/秒" because the tests are strict. A negative
     * speed is clamped to 0 first.
     */
    public String getUploadSpeed(){
        if (upload_speed < 0){
            upload_speed = 0;
        }
        String result = "";
        if (upload_speed > 1000000){
            result = String.format("%dM/秒", upload_speed / 1000000);
        } else if (upload_speed > 1000){
            result = String.format("%dK/秒", upload_speed / 1000);
        } else {
            result = String.format("%dB/秒", upload_speed);
        }

        return "网速: " + result;
    }

    /**
     * Runs on the worker thread until is_running is cleared or a stop is requested; clearing
     * is_running at the end lets start launch a new worker.
     */
    void onLiveProc(){
        onStart();
        while (is_running && !is_stop_request){
            onLiveProcImp();
            if (sleep_ms > 0) {
                sleep(sleep_ms);
            }
        }
        onStop();
        is_running = false;
        Log.d("back_upload", "image uploader exit");
    }

    void onStart(){
    }

    void onStop(){
    }

    /**
     * One poll. With no task or an empty file list it does nothing, so the loop keeps waiting.
     * Otherwise it runs the whole upload synchronously, then requests a stop once no upload is
     * active and the task is gone, finished or suspended. A task found suspended is dropped so
     * later polls ignore it.
     */
    void onLiveProcImp(){
        if (task != null){
            if (task.array_files.size() != 0){
                if (!is_uploading){
                    if (!task.is_suspended) {
                        uploadImages();
                    }
                }

                if (!is_uploading) {
                    if ((task == null) || (task.is_finish)){
                        is_stop_request = true;
                    } else {
                        if (task.is_suspended) {
                            is_stop_request = true;
                        }
                    }
                }

                if (task != null){
                    if (task.is_suspended){
                        task = null;
                        Log.d("back_upload", "image uploader task suspended = nil");
                    }
                }
            }
        }
    }

    /**
     * Builds the UpYun form policy for one file. The save-key is a pattern of date, file MD5 and
     * suffix placeholders, and the expiry is now in seconds plus 1800, i.e. 30 minutes. The bucket
     * is the file's space_prefix when non-empty, else the manager's default, else empty. Returns
     * null if UpYunUtils throws.
     */
    String getPolicy(BackUploadFile media){
        String result = null;
        String upy_key_suffix = "/{year}/{mon}/{day}/{filemd5}{.suffix}";
        String upy_key_bucket = BackUploadManager.getInstance().upy_key_bucket;
        if ((media != null) && (media.space_prefix != null)){
            if (media.space_prefix.length() > 0) {
                upy_key_bucket = media.space_prefix;
            }
        }
        if (upy_key_bucket == null){
            upy_key_bucket = "";
        }
        long expiration = System.currentTimeMillis() / 1000 + 30*60;
        try{
            HashMap<String, Object> paramsMap = new HashMap<String, Object>();
            paramsMap.put("save-key", upy_key_suffix);
            paramsMap.put("expiration", expiration);
            paramsMap.put("bucket", upy_key_bucket);
            result = UpYunUtils.getPolicy(paramsMap);
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Signs the policy with the task's own passcode when it is non-empty, else the manager's, else
     * an empty string; task must be non-null.
     */
    String getSignature(String ploicy){
        String result;
        String passcode = BackUploadManager.getInstance().upy_passcode;
        if ((task.upy_passcode != null) && (task.upy_passcode.length() > 0)){
            passcode = task.upy_passcode;
        }
        if (passcode == null){
            passcode = "";
        }
        result = UpYunUtils.getSignature(ploicy, passcode);
        return result;
    }

    /**
     * Returns the first file in list order whose progress is below 1.0, or null when all are done
     * or the task is suspended. Files marked 1.0, including missing ones the loop marks done, are
     * never picked again.
     */
    BackUploadFile getFileToUpload(){
        BackUploadFile result = null;
        if (task.is_suspended){
            return null;
        }
        for(BackUploadFile file: task.array_files) {
            if (file.upload_progress < 1.0f) {
                result = file;
                break;
            }
        }

        return result;
    }

    /**
     * Expects a flat JSON object of string values and returns its "url" entry; returns null for a
     * null body or when parsing throws.
     */
    public String getImageUrl(String body){
        String result = null;
        if (body != null){
            HashMap<String, String> ret_map = null;
            try{
                Gson gson = new Gson();
                Type type = new TypeToken<HashMap<String, String>>(){}.getType();
                ret_map = gson.fromJson(body, type);
            } catch (Exception e){
                Log.d("back_upload", "get image url fail: " + e.getLocalizedMessage());
                return result;
            }
            result = ret_map.get("url");
        }
        return result;
    }

    /**
     * Maps the EXIF orientation tag to 0, 90, 180 or 270 degrees; any other orientation, including
     * mirrored ones, or a failure to read the file gives 0.
     */
    public int getBitmapDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
            Log.e("jxf","orientation"+orientation);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Prepares every file before upload. Each file_size is measured from the prepared image if one
     * exists, else from the original. A file without one first gets the original path, which stays
     * if use_origin_image is set or scaling fails; otherwise a downsampled copy replaces it. A
     * later run therefore only re-measures the file. Progress text is posted after each newly
     * prepared file, and the task is saved at the end.
     */
    void scaleImages(){
        task.tmp_status_speed = "准备文件";
        task.tmp_rest_time = "";
        BackUploadManager.getInstance().postUploadDelegate(this, BackUploadResult.Info, task, 0, null, null);
        int current_index = 0;

        // 生成图片名字
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
        // One timestamp names every copy made in this pass; the index appended to it keeps the
        // names distinct.
        String skey = s.format(new Date());

        for (BackUploadFile file : task.array_files) {
            try {
                FileInputStream f;
                String fileUrl = file.file_url;
                if (file.file_scale_image != null) {
                    fileUrl = file.file_scale_image;
                }
                if (fileUrl != null) {
                    f = new FileInputStream(fileUrl);
                    // The size is taken from available() on a freshly opened stream.
                    file.file_size = f.available();
                    current_file_size = f.available();
                    f.close();
                    // Keeps a measured current_file_size from being 0.
                    if (current_file_size == 0) {
                        current_file_size = 1;
                    }
                }
            } catch (Exception e) {

            }

            if (file.file_scale_image == null) {
                file.file_scale_image = file.file_url;
                if (file.use_origin_image){
                    current_index += 1;
                    task.tmp_status_speed = String.format("准备文件: %s/%s", String.valueOf(current_index), String.valueOf(task.array_files.size()));
                    task.tmp_rest_time = "";
                    BackUploadManager.getInstance().postUploadDelegate(this, BackUploadResult.Info, task, 0, null, null);
                    continue;
                }

                boolean file_scaled = false;

                // 缩放后的图片文件名：原文件名替换为时间戳加序号
                int start = file.file_url.lastIndexOf("/");
                // Example: "/sdcard/pics/a.jpg" at index 2 becomes "/sdcard/pics/<skey>_2.jpg"; a
                // name with no dot after the last slash gets no extension.
                int end = file.file_url.lastIndexOf(".");
                // The new file sits in the same folder as the original, with only the base name
                // replaced. It is used once it is written; until then the original stays.
                String newImageFile = file.file_url.substring(0, start + 1) + skey + "_" + String.valueOf(current_index)
                        + (end > start ? file.file_url.substring(end) : "");
                // Counts files prepared in this pass; it feeds both the copy names and the "n /
                // total" progress text.
                current_index += 1;

                if (!file_scaled) {
                    try {
                        String srcPath = file.file_url;
                        BitmapFactory.Options newOpts = new BitmapFactory.Options();
                        // 开始读入图片，此时把options.inJustDecodeBounds 设回true，只读边,不读内容
                        newOpts.inJustDecodeBounds = true;
                        // With inJustDecodeBounds set, this decode only fills outWidth and
                        // outHeight; its returned bitmap is replaced below.
                        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
                        newOpts.inJustDecodeBounds = false;
                        int w = newOpts.outWidth;
                        int h = newOpts.outHeight;
                        // 缩放比：按短边计算
                        int min_side = (w > h) ? h : w;
                        // Example: a 4000x3000 photo has shorter side 3000, so be = 3000 / 720 =
                        // 4, or 3000 / 1080 = 2 when task.use_orgin_image is set. Shorter sides
                        // under the divisor give 0, raised to 1, which keeps full size. Android
                        // rounds inSampleSize down to a power of two, so 4 yields about 1000x750
                        // and 2 about 2000x1500.
                        int be = min_side / 720;
                        if (task.use_orgin_image){
                            be = min_side / 1080;
                        }
                        if (be <= 0) {
                            be = 1;
                        }
                        newOpts.inSampleSize = be;//设置缩放比例
                        // 开始压缩图片，注意此时已经把options.inJustDecodeBounds 设回false了
                        bitmap = BitmapFactory.decodeFile(srcPath, newOpts);

                        int degree = getBitmapDegree(srcPath);
                        // Only a 90-degree EXIF rotation on an image stored wider than tall is
                        // applied; 180 and 270 are left as decoded.
                        if ((degree == 90) && (w > h)) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(90);
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                        }

                        // The copy is always written as JPEG at quality 90 while its name keeps
                        // the source extension. Any exception leaves file_scale_image pointing at
                        // the original.
                        if (bitmap != null) {
                            File scaleFile = new File(newImageFile);
                            FileOutputStream fos = new FileOutputStream(scaleFile);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.flush();
                            fos.close();
                            FileInputStream f = new FileInputStream(newImageFile);
                            // Re-measured from the written copy so totals reflect what will
                            // actually be uploaded.
                            file.file_size = f.available();
                            current_file_size = f.available();
                            f.close();
                            file.file_scale_image = newImageFile;
                        }
                    } catch (Exception e) {

                    }
                }
                task.tmp_status_speed = String.format("准备文件: %s / %s", String.valueOf(current_index), String.valueOf(task.array_files.size()));
                task.tmp_rest_time = "";
                BackUploadManager.getInstance().postUploadDelegate(this, BackUploadResult.Info, task, 0, null, null);
            }
        }
        // Saves the prepared paths and sizes so a later run skips re-scaling.
        task.toFile();
    }

    /**
     * Uploads the current task on the calling thread and returns only when it is cancelled,
     * finished, or suspended after failures. Each of those three paths leaves task null.
     */
    void uploadImages(){
        if (is_uploading){
            return;
        }
        suspend_reason = "";
        cancel_flag = false;
        upload_rate = 0;
        is_uploading = true;
        last_upload_rate = 0;
        upload_size_inc = 0;
        last_upload_time = System.currentTimeMillis();
        upload_speed = 0;

        // Counters restart on every run; uploaded_size is re-derived per file from files already
        // marked done, so a resumed task continues from its saved progress.
        total_size = 0;
        uploaded_size = 0;
        uploaded_file_count = 0;

        scaleImages();
        task.tmp_status_speed = String.format("获取上传信息");
        BackUploadManager.getInstance().postUploadDelegate(this, BackUploadResult.Info, task, 0, null, null);

        // Sums the sizes set by scaleImages; resetting tmp_upload_count gives each file a fresh
        // retry budget in every run.
        for (BackUploadFile file : task.array_files) {
            total_size += file.file_size;
            file.tmp_upload_count = 0;
        }
        // Speed baseline: bytes of files already uploaded before this run.
        last_uploaded_files_bytes = task.getImageUploadedSize();

        is_finish = false;
        task.is_error_paused = false;
        task.is_user_paused = false;
        while (!is_finish){
            // A cancel can also arrive through the task's tmp_cancel_flag; it is moved into
            // cancel_flag and cleared so it acts once.
            if (task.tmp_cancel_flag){
                cancel_flag = true;
                task.tmp_cancel_flag = false;
            }
            // Marks the task user-paused and suspended, saves it, reports Cancel and drops it.
            if (cancel_flag){
                is_finish = true;
                task.tmp_status_speed = "暂停";
                task.tmp_rest_time = "";
                task.is_user_paused = true;
                task.is_suspended = true;

                task.toFile();

                BackUploadManager.getInstance().postUploadDelegate(this, BackUploadResult.Cancel, task, 0, null, null);

                is_uploading = false;
                task = null;
                Log.d("back_upload", "image loader cancel");
                return;
            }
            current_file = getFileToUpload();
            // No unfinished file is left. is_all_finish is set only when task.isNeedPost() is
            // false. The Finish report is posted before is_success and is_finish are set and the
            // task is saved.
            if (current_file == null){
                is_finish = true;
                upload_rate = 1.0f;
                uploaded_size = total_size;
                task.tmp_status_speed = "已上传";
                task.tmp_rest_time = "";
                task.tmp_progress = 1.0f;
                task.tmp_is_uploading = false;
                if (!task.isNeedPost()) {
                    task.is_all_finish = true;
                }
                BackUploadManager.getInstance().postUploadDelegate(this, BackUploadResult.Finish, task, 1.0f, null, null);
                task.is_success = true;
                task.is_finish = true;
                task.toFile();
                task = null;
                is_uploading = false;
                Log.d("back_upload", "image upload finish");
                return;
            }

            // This file's progress is measured on top of the bytes of files already done.
            uploaded_size = task.getImageUploadedSize();
            uploaded_files_bytes = uploaded_size;
            String ploicy = getPolicy(current_file);
            String signature = getSignature(ploicy);
            String upload_file = current_file.file_scale_image;

            Log.d("back_upload", "image upload: " + upload_file);

            File fl = new File(upload_file);

            // A prepared file that no longer exists is marked done and skipped, so it never
            // uploads but still counts as finished.
            if (!fl.exists()){
                current_file.upload_progress = 1.0f;
                Log.d("back_upload", "image uploader, img no exist: " + upload_file);
                continue;
            }

            // Set before formUpload so a completion that arrives quickly cannot be overwritten and
            // leave the wait loop spinning.
            is_uploading_file = true;
            UpProgressListener progListener = new UpProgressListener() {
                @Override
                public void onRequestProgress(long bytesWrite, long contentLength) {
                    Log.d("back_upload", String.format("image upload progress: %d / %d", bytesWrite, contentLength));
                    float percent = 0;
                    if (total_size > 0) {
                        // Example: 2,000,000 bytes already done, 500,000 written of this file,
                        // total 5,000,000 gives 0.5; percent is a fraction of 1 and is logged
                        // times 100.
                        percent = (float) (uploaded_size + bytesWrite) / total_size;
                    }

                    if (percent > 100) {
                        percent = 100.0f;
                    }
                    Log.d("back_upload", String.format("image upload: %.2f", percent * 100));

                    upload_rate = percent;
                    float rate_inc = upload_rate - last_upload_rate;
                    last_upload_rate = upload_rate;
                    upload_size_inc = (int) (total_size * rate_inc);
                    long now = System.currentTimeMillis();
                    long ti = now - last_upload_time;
                    // Flooring the interval at 2 ms avoids dividing by zero when callbacks land in
                    // the same millisecond.
                    if (ti < 2){
                        ti = 2;
                    }
                    upload_speed = (int) (upload_size_inc * 1000 / ti);

                    upload_speed = (int) ((uploaded_files_bytes + bytesWrite - last_uploaded_files_bytes) * 1000 / ti);
                    last_uploaded_files_bytes = uploaded_files_bytes+bytesWrite;

                    // The speed kept from this callback is this last assignment: bytes written
                    // since the previous callback over the milliseconds between them. Example:
                    // 64,000 bytes after 500 ms gives 128,000, shown as "128K/秒".
                    long bytes_inc = bytesWrite - last_bytes_write;
                    upload_speed = (int) (bytes_inc * 1000 / ti);
                    last_bytes_write = bytesWrite;
                    if (upload_speed < 0){
                        upload_speed *= -1;
                    }
                    last_upload_time = now;
                    task.tmp_progress = percent;
                    task.tmp_status_speed = getUploadSpeed();
                    task.tmp_rest_time = String.format("已上传 %s 张", String.valueOf(task.getImageUploadedCount()));

                    BackUploadManager.getInstance().postUploadDelegate(this, BackUploadResult.Progress, task, percent, null, null);
                }
            };
            UpCompleteListener complateListener = new UpCompleteListener() {
                @Override
                public void onComplete(boolean isSuccess, String result) {
                    Log.d("back_upload", String.format("upload image finish: %b ret: %s", isSuccess, result));
                    if (isSuccess) {
                        uploaded_file_count += 1;
                        String bucket = task.getSpacePrefix();
                        if ((bucket == null) || (bucket.length() == 0)){
                            bucket = BackUploadManager.getInstance().upy_key_bucket;
                        }
                        String base_url = String.format("http://%s%s", bucket,
                                BackUploadManager.getInstance().upy_default_url_suffix);
                        String img_url = ImageUploader.this.getImageUrl(result);
                        String image_url = String.format("%s%s", base_url, img_url);
                        Log.d("back_upload", "image upload succ: " + image_url);
                        current_file.upload_progress = 1.0f;
                        current_file.upload_url = image_url;
                        task.toFile();

                        long now = System.currentTimeMillis();
                        long ti = now - last_upload_time;
                        if (ti < 2) {
                            ti = 2;
                        }

                        uploaded_files_bytes = task.getImageUploadedSize();
                        upload_speed = (int) ((uploaded_files_bytes - last_uploaded_files_bytes) * 1000 / ti);
                        last_uploaded_files_bytes = uploaded_files_bytes;
                        last_upload_time = now;

                        // Speed here is current_file_size minus the last reported byte count over
                        // the time since the last callback; an Info report goes out only when it
                        // is positive.
                        long bytes_inc = current_file_size - last_bytes_write;
                        upload_speed = (int) (bytes_inc * 1000 / ti);
                        last_bytes_write = current_file_size;
                        // Overall progress becomes bytes of finished files over total_size.
                        if (total_size > 0) {
                            task.tmp_progress = (float)uploaded_files_bytes / total_size;
                        }
                        task.tmp_status_speed = getUploadSpeed();
                        task.tmp_rest_time = String.format("已上传 %s 张", String.valueOf(task.getImageUploadedCount()));
                        if (upload_speed > 0) {
                            BackUploadManager.getInstance().postUploadDelegate(this, BackUploadResult.Info, task, task.tmp_progress, null, null);
                        }

                        Log.d("back_upload", String.format("image upload succ speed: %s", String.valueOf(upload_speed)));
                        is_uploading_file = false;
                    } else {
                        // A failure leaves the file first among unfinished ones, so the loop
                        // retries it. The third failure in this run suspends the task as an error
                        // pause, saves it, reports Fail and drops the task, which ends the loop.
                        current_file.tmp_upload_count += 1;
                        if (current_file.tmp_upload_count >= 3) {
                            task.suspend_reason = "上传失败，请检查网络";
                            task.tmp_status_speed = "网络不给力，请检查网络设置";
                            task.tmp_rest_time = "";
                            task.tmp_is_uploading = false;
                            task.is_error_paused = true;
                            task.is_suspended = true;
                            task.toFile();
                            BackUploadManager.getInstance().postUploadDelegate(this, BackUploadResult.Fail, task, 0, null, null);
                            is_uploading = false;
                            Log.d("back_upload", "image loader fail");
                            is_finish = true;
                            task = null;
                        }
                        // Cleared on both paths so the wait loop resumes after any completion.
                        is_uploading_file = false;
                    }
                }
            };
            // Reset per file so the first progress callback measures from zero bytes and from the
            // time of this request.
            last_bytes_write = 0;
            last_upload_time = System.currentTimeMillis();
            UploadEngine.getInstance().formUpload(fl, ploicy, null, signature, complateListener, progListener);
            // formUpload reports through the listeners; this polls about once a second until one
            // of them clears is_uploading_file.
            while (is_uploading_file){
                sleepSeconds(1);
            }
            // The failure listener sets task to null after suspending it, and returning here ends
            // the run.
            if (task == null) {
                return;
            }
        }
    }

}
