/*
 * Runs one background upload task at a time on a thread of its own. uploadWithTask accepts a task
 * only while no task is held, and start launches a loop that calls onLiveProcImp once per pass,
 * pausing sleep_ms between passes. Each pass hands the held task to a VideoUploader or
 * ImageUploader, created on first use. Once the file transfer has finished successfully, the pass
 * posts the task's form fields with an MD5 key over HTTP. Progress and results go out through
 * BackUploadManager.postUploadDelegate. current_task is released when the task is fully done or
 * suspended, which frees the agent for the next uploadWithTask call.
 */
package com.valvivo.kindergaten.upload.BackUploads.Model;

import android.util.Log;

import com.valvivo.kindergaten.util.AppUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BackUploadAgent {
    /**
     * Pause in milliseconds after each pass of the loop; the sleep is skipped when this is zero or
     * negative, so the loop then runs passes back to back.
     */
    int sleep_ms = 1000;
    int sleep_dec = 0;
    ImageUploader image_uploader;
    VideoUploader video_uploader;
    /**
     * The task the agent is working on; null means the agent is free. uploadWithTask sets it and
     * onLiveProcImp clears it on the loop thread.
     */
    public BackUploadTask current_task;
    /**
     * These two flags are volatile because the loop thread reads them while start and stop write
     * them from the calling thread.
     */
    volatile boolean is_running;
    volatile boolean is_stop_request;

    public boolean IsRunning() {
        return is_running;
    }

    /**
     * Returns true only when task is non-null and no task is held. A call while busy returns false
     * and leaves the held task in place, so the caller must retry after the current one is
     * released.
     */
    public boolean uploadWithTask(BackUploadTask task) {
        boolean is_add = false;
        if ((task != null) && (current_task == null)) {
            this.current_task = task;
            is_add = true;
        }
        return is_add;
    }

    /**
     * Clears a stop request, so a loop still finishing its pass goes on. The loop thread is started
     * only when is_running goes from false to true.
     */
    public void start() {
        this.is_stop_request = false;
        if (!this.is_running) {
            this.is_running = true;

            Thread liveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    onLiveProc();
                }
            });
            liveThread.start();
        }
    }

    /**
     * Cancels any uploader transfer first, then asks the loop to end. The loop still finishes its
     * current pass and sleep before it exits, and is_running stays true until then.
     */
    public void stop() {
        this.cancel();

        this.is_stop_request = true;
    }

    /**
     * Any interruption is swallowed, so an interrupt only shortens this pause and never ends the
     * loop.
     */
    protected void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ex) {
        }
    }

    /**
     * Forwards cancel to whichever uploaders have been created; it leaves current_task and the
     * loop flags as they are.
     */
    public void cancel() {
        if (video_uploader != null) {
            video_uploader.cancel();
        }
        if (image_uploader != null) {
            image_uploader.cancel();
        }
    }

    /**
     * Body of the loop thread. onStart and onStop are empty hooks here, called once before the
     * first pass and once after the last.
     */
    void onLiveProc() {
        onStart();

        while (is_running && !is_stop_request) {
            onLiveProcImp();

            if (sleep_ms > 0) {
                this.sleep(sleep_ms);
            }
        }

        onStop();

        // Cleared only after onStop, so a start call made before this point only resets the stop
        // request and does not spawn a second loop thread.
        is_running = false;
        Log.i("back_upload", "agent exit");
    }

    void onStart() {
    }

    void onStop() {
    }

    /**
     * One pass runs three stages in order: drive the uploader, post a finished upload, then
     * release the task. Releasing last lets a task that became suspended or fully finished in this
     * same pass free the slot at once.
     */
    void onLiveProcImp() {
        if (current_task != null) {
            // Transfer is skipped for suspended or finished tasks, but the post and release stages
            // below still run for them.
            if (!(current_task.is_suspended || current_task.is_finish)) {
                // uploader
                if (current_task.is_video) {
                    if (video_uploader == null) {
                        video_uploader = new VideoUploader();
                    }
                    // A task is handed over only when the uploader is idle. The space check comes
                    // first, and on failure the task is still assigned but marked suspended, so
                    // the release stage drops it in this pass.
                    if (video_uploader.task == null) {
                        if (!current_task.checkSpace()) {
                            current_task.is_suspended = true;
                            current_task.tmp_rest_time = "";
                            current_task.tmp_status_speed = "\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u6e05\u7406\u5b58\u50a8\u5361";
                            Log.i("back_upload", "agent no enough space");
                            // Reports Fail with progress 0 after the user-facing status text and
                            // the remaining time have been set on the task.
                            BackUploadManager.getInstance().postUploadDelegate(this, BackUploadResult.Fail, current_task, 0.0f, null, null);
                        }
                        video_uploader.task = current_task;
                    }
                    if ((video_uploader.task != null) && !video_uploader.IsRunning()) {
                        video_uploader.start();
                    }

                    if ((video_uploader.is_uploading == false)
                            && (current_task.is_suspended == false)) {
                        video_uploader.start();
                    }

                } else {
                    if (image_uploader == null) {
                        image_uploader = new ImageUploader();
                    }
                    if (image_uploader.task == null) {
                        if (!current_task.checkSpace()) {
                            current_task.is_suspended = true;
                            current_task.tmp_rest_time = "";
                            current_task.tmp_status_speed = "\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u6e05\u7406\u5b58\u50a8\u5361";
                            Log.i("back_upload", "agent no enough space");
                            BackUploadManager.getInstance().postUploadDelegate(this, BackUploadResult.Fail, current_task, 0.0f, null, null);
                        }
                        image_uploader.task = current_task;
                    }
                    // The image uploader still holds an earlier task. It is replaced only when
                    // that old task is suspended; otherwise current_task waits for a later pass.
                    if ((image_uploader.task != null) && (image_uploader.task != current_task)) {
                        // swap task
                        if (image_uploader.task.is_suspended) {
                            if (!current_task.checkSpace()) {
                                current_task.is_suspended = true;
                                current_task.tmp_rest_time = "";
                                current_task.tmp_status_speed = "\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u6e05\u7406\u5b58\u50a8\u5361";
                                Log.i("back_upload", "agent no enough space");
                                BackUploadManager.getInstance().postUploadDelegate(this, BackUploadResult.Fail, current_task, 0.0f, null, null);
                            }
                            image_uploader.task = current_task;
                        }
                    }

                    if ((image_uploader.task != null) && !image_uploader.IsRunning()) {
                        image_uploader.start();
                    }

                    if ((image_uploader.is_uploading == false)
                            && (current_task.is_suspended == false)) {
                        image_uploader.start();
                    }
                }
            }

            // poster
            if (current_task.is_finish && current_task.is_success && !current_task.is_all_finish) {
                if (current_task.is_video) {
                    // The returned URL is not used here; postTaskImp fetches it again when it
                    // fills the media parameter.
                    current_task.getVideoUploadUrl();
                } else {
                    current_task.getImageUploadUrl();
                }
                current_task.tmp_status_speed = "\u63d0\u4ea4\u4e2d";
                current_task.tmp_rest_time = "";
                Log.i("back_upload", "agent post now");
                // Progress 1 is reported before the blocking post, so listeners see the submitting
                // state while the request runs.
                BackUploadManager.getInstance().postUploadDelegate(this, BackUploadResult.Progress, current_task, 1, null, null);

                // Blocks the loop thread until the HTTP call ends, which can take up to the
                // 30-second timeouts set in postTaskImp.
                boolean ret = this.postTask(current_task);
                if (ret) {
                    current_task.tmp_status_speed = "\u5df2\u4e0a\u4f20\u5b8c\u6210";
                    current_task.tmp_rest_time = "";
                    BackUploadManager.getInstance().postUploadDelegate(this, BackUploadResult.Post, current_task, 1, null, null);

                    current_task.is_all_finish = true;
                    current_task.is_user_paused = false;
                    current_task.is_error_paused = false;
                    current_task.is_post = true;
                    // Persists the updated flags so the completed state outlives this agent.
                    current_task.toFile();
                    Log.i("back_upload", "agent post succ");
                } else {
                    current_task.tmp_status_speed = "\u7f51\u7edc\u4e0d\u7ed9\u529b\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e";
                    current_task.tmp_rest_time = "";
                    BackUploadManager.getInstance().postUploadDelegate(this, BackUploadResult.Fail, current_task, 1, null, null);

                    current_task.is_all_finish = false;
                    current_task.is_suspended = true;
                    current_task.is_error_paused = true;
                    current_task.toFile();
                    Log.i("back_upload", "agent post fail");
                }
            }

            if (current_task != null) {
                // A fully finished task has its temporary files removed and frees the slot for
                // uploadWithTask.
                if (current_task.is_finish && current_task.is_success && current_task.is_all_finish) {
                    // remove file after upload success
                    current_task.removeTmpFile();
                    current_task = null;
                }
            }

            if (current_task != null) {
                // Suspended tasks also free the slot, whether suspension came from the space check
                // or from a failed post.
                if (current_task.is_suspended) {
                    current_task = null;
                    Log.d("back_upload", "agent task suspended = nil");
                }
            }
        }
    }

    /**
     * Turns any exception thrown by postTaskImp into false, so a failed post cannot end the loop
     * thread.
     */
    boolean postTask(BackUploadTask task) {
        boolean ret = false;

        try {
            ret = this.postTaskImp(task);
        } catch (Exception ex) {
            Log.i("back_upload", "post exception: " + ex.getLocalizedMessage());
        }
        return ret;
    }

    boolean postTaskImp(BackUploadTask task) {
        boolean is_ok = true;
        if ((task != null) && (task.post_url != null) && (task.dict_post_params != null)) {
            // prepare
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .writeTimeout(30L, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .build();

            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);

            // These values feed the signature below; each defaults to "" so a missing entry adds
            // nothing to the signed text.
            String albumid = "";
            String imgs = "";
            String description = "";
            String uid = "";
            String cid = "";
            String filename = "";

            String content = "";
            boolean key_ready = false;
            boolean media_param_ready = false;
            Iterator<Map.Entry<String, String>> iter = task.dict_post_params.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String key = entry.getKey();
                String val = entry.getValue();
                if (key.equals("albumid")) {
                    albumid = val;
                } else if (key.equals("uid")) {
                    uid = val;
                } else if (key.equals("cid")) {
                    cid = val;
                } else if (key.equals("description")) {
                    description = val;
                } else if (key.equals("content")) {
                    content = val;
                } else if (key.equals(task.media_param)) {
                    // fill media param
                    if (task.is_video) {
                        val = task.getVideoUploadUrl();
                        filename = val;
                    } else {
                        val = task.getImageUploadUrl();
                        imgs = val;
                    }
                    if (val == null) {
                        val = "";
                    } else {
                        media_param_ready = true;
                    }
                } else if (key.equals("key")) {
                    key_ready = true;
                }

                Log.i("back_upload", "param: " + key + " = " + val);
                // Every entry is added as a form part, including keys that have no case above, in
                // the map's iteration order.
                builder.addFormDataPart(key, val);
            }

            if (!media_param_ready) {
                Log.d("back_upload", "no media param");
            }
            // The key is the MD5 of concatenated fields plus a fixed suffix. For video with uid
            // "7", cid "3" and filename "a.mp4", the hashed text is "73a.mp4" followed by the
            // suffix. Images with one tag value sign uid, cid, content and imgs; other images sign
            // uid, albumid, imgs and description.
            if (!key_ready) {
                if (task.is_video) {
                    StringBuffer sb = new StringBuffer();
                    sb = sb.append(uid).append(cid).append(filename).append("SIGN_SALT_PLACEHOLDER");
                    builder.addFormDataPart("key", AppUtils.Md5(sb.toString()));
                    Log.i("back_upload", "key=key value=" + AppUtils.Md5(sb.toString()));
                } else {
                    if (current_task.tag.equals("发动态")) {
                        StringBuffer sb = new StringBuffer();

                        sb.append(uid).append(cid).append(content).append(imgs).append("SIGN_SALT_PLACEHOLDER");
                        builder.addFormDataPart("key", AppUtils.Md5(sb.toString()));
                    } else {
                        StringBuffer sb = new StringBuffer();
                        builder.addFormDataPart("key", AppUtils.Md5(sb.append(uid).append(albumid).append(imgs).append(description).append("SIGN_SALT_PLACEHOLDER").toString()));
                    }
                }
            }

            MultipartBody requestBody = builder.build();
            Request request = new Request.Builder()
                    .addHeader("x-upyun-api-version", "2")
                    .url(task.post_url)
                    .post(requestBody)
                    .build();
            Log.i("back_upload", "request url: " + task.post_url);

            try {
                // The call runs synchronously; a status outside 200–299 or any exception yields
                // false. The response body is read only to log it.
                Response res = httpClient.newCall(request).execute();
                if (!res.isSuccessful()) {
                    Log.i("back_upload", "agent post fail: " + res.body().string());
                    is_ok = false;
                } else {
                    Log.i("back_upload", "agent post success: " + res.body().string());
                    is_ok = true;
                }
            } catch (Exception ex) {
                Log.i("back_upload", "agent post fail: " + ex.getLocalizedMessage());
                is_ok = false;
            }
        }

        return is_ok;
    }

}
