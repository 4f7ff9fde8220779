/*
 * Runs one upload task, described by a SQLUpLoadInfo record, on a shared thread pool. Images go as
 * a signed multipart POST to an UpYun bucket through xUtils, and videos go through
 * UploadVideoUtils to Qiniu. start() queues a DownLoadThread, stop() cancels it, and destroy()
 * also deletes the task's stored record. The worker and the library callbacks update the shared
 * counters, the record and its database copy, then post a what-code to handler, which passes
 * start, progress, stop, error and success to the registered UpLoadListeners, and success also to
 * the UpLoadSuccess callback. Video results arrive as numbered messages on upload_handler, which
 * maps them onto the same codes, and failures are also broadcast on EventBus through postEvent.
 */
package com.valvivo.kindergaten.upload.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.valvivo.kindergaten.util.UtilsLog;
import com.valvivo.core.upload.qiniu.UploadVideoUtils;
import com.valvivo.kindergaten.util.FileUtils;
import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.net.OnAppRequestListener;
import com.valvivo.kindergaten.receive.AppEvent;
import com.valvivo.kindergaten.upload.bean.SQLUpLoadInfo;
import com.valvivo.kindergaten.upload.dbcontrol.UpDataKeeper;
import com.valvivo.kindergaten.upload.dbcontrol.UpFileHelper;
import com.valvivo.kindergaten.upyun.UpYunException;
import com.valvivo.kindergaten.upyun.UpYunUtils;
import com.valvivo.kindergaten.util.AppConfig;
import com.valvivo.kindergaten.util.AppUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件上传器
 */
public class UpLoader {
    /**
     * Stores this task's record: it is written at creation, on stop, on progress saves and on
     * success or failure, and deleted by destroy().
     */
    private UpDataKeeper datakeeper;
    /**
     * What-codes posted to handler from worker or callback threads; handler maps each to one
     * notice method, so the values must stay distinct.
     */
    private int TASK_START = 0;
    private int TASK_STOP = 1;
    private int TASK_PROGESS = 2;
    private int TASK_ERROR = 3;
    private int TASK_SUCCESS = 4;
    private final String TEMP_FILEPATH = UpFileHelper.getTempDirPath();
    /**
     * Listeners keyed by a caller-chosen key; each notice goes to all of them.
     */
    private HashMap<String, UpLoadListener> listenerMap;
    private DownLoadThread downLoadThread;
    private boolean isSupportBreakpoint = true;
    /**
     * Total and sent amounts. For an image these are byte counts from xUtils; for a video fileSize
     * is 100 and downFileSize is the percent, so downFileSize / fileSize gives the sent fraction
     * in both cases.
     */
    private long fileSize = 0;
    private long downFileSize = 0;
    private SQLUpLoadInfo sqlUpLoadInfo;
    private ThreadPoolExecutor pool;
    /**
     * True from start() until success, error or stop() clears it; read by isDownLoading().
     */
    private boolean ondownload = false;
    private volatile boolean isCancelled = false;
    private String userID;
    public void setIsCancelled(boolean bool){
        this.isCancelled = bool;
    }
    /**
     * 创建文件上传器
     */
    public UpLoader(Context context, SQLUpLoadInfo sqlFileInfo, ThreadPoolExecutor pool,String userID,
                    boolean isSupportBreakpoint, boolean isNewTask) {
        this.isSupportBreakpoint = isSupportBreakpoint;
        this.pool = pool;
        this.userID = userID;
        // Seeding the counters from the record lets a restored task report its earlier progress
        // before the first callback arrives.
        this.fileSize = sqlFileInfo.getFileSize();
        this.downFileSize = sqlFileInfo.getDownloadSize();
        this.datakeeper = new UpDataKeeper(context);
        this.listenerMap = new HashMap<String, UpLoadListener>();
        this.sqlUpLoadInfo = sqlFileInfo;
        Log.e("UpLoader", "new UpLoader key：" + sqlUpLoadInfo.getKey());
        if (isNewTask) { // 如果是新任务，则保存任务信息到数据库
            // isSupportBreakpoint and sqlUpLoadInfo are assigned above because saveDownloadInfo
            // reads both; with breakpoints off, a new task is not written here.
            saveDownloadInfo();
        }
    }

    public String getTaskID() {
        return this.sqlUpLoadInfo.getTaskID();
    }

    /**
     * 开始上传
     */
    public void start() {
        Log.e("UpLoader", "into start task :" + pool);
        // A non-null worker means an upload is already queued or running, so a second start() does
        // nothing; stop(), success and error null the field so the task can be started again.
        if (downLoadThread == null) {
            isCancelled = true;
            Log.e("UpLoader", "downLoadThread is null");
            ondownload = true;
            // TASK_START is queued before the worker is submitted, so listeners get onStart before
            // any progress message the worker sends.
            handler.sendEmptyMessage(TASK_START);
            downLoadThread = new DownLoadThread();
            pool.execute(downLoadThread);
        } else {
            Log.e("UpLoader", "downLoadThread is not null");
        }

    }

    /**
     * 停止上传
     */
    public void stop() {
        Log.e("UpLoader", "into stop task");
        if (downLoadThread != null) {
            Log.e("UpLoader", "downLoadThread is not null");
            ondownload = false;
            downLoadThread.stopDownLoad();
            // stopDownLoad cancels the request and saves progress; remove then drops the worker
            // from the pool's queue if it was still waiting there and had not begun to run.
            pool.remove(downLoadThread);
            downLoadThread = null;
        } else {
            Log.e("UpLoader", "downLoadThread is null");
        }
    }

    /**
     * 设置上传监听器
     */
    public void setUpLoadListener(String key, UpLoadListener listener) {
        // A null listener removes the entry for that key; a repeated key replaces the earlier
        // listener.
        if (null == listener) {
            removeUpLoadListener(key);
        } else {
            listenerMap.put(key, listener);
        }
    }

    public void removeUpLoadListener(String key) {
        if (listenerMap.containsKey(key)) {
            listenerMap.remove(key);
        }
    }

    /**
     * Single extra success callback, called in successNotice after all listeners, with the task
     * ID.
     */
    private UpLoadSuccess upLoadSuccess;

    public interface UpLoadSuccess {
        public void onTaskSeccess(String taskID, SQLUpLoadInfo sqlFileInfo);
    }

    public void setDownLodSuccesslistener(UpLoadSuccess upLoadSuccess) {
        this.upLoadSuccess = upLoadSuccess;
    }

    /**
     * 销毁当前上传器
     */
    public void destroy() {
        Log.e("UpLoader", "into destroy");

        if (downLoadThread != null) {
            downLoadThread.stopDownLoad();
            downLoadThread = null;
        }
        // Unlike stop(), this also deletes the task's stored record for this user.
        datakeeper.deleteUploadInfo(userID,sqlUpLoadInfo.getTaskID());
    }

    /**
     * 是否正在上传
     */
    public boolean isDownLoading() {
        return ondownload;
    }

    public SQLUpLoadInfo getSQLUpLoadInfo() {
        // Copies the live counters into the record before returning it, so each notice sees
        // current numbers; the returned object is the shared record itself.
        sqlUpLoadInfo.setDownloadSize(downFileSize);
        sqlUpLoadInfo.setFileSize(fileSize);
        return sqlUpLoadInfo;
    }


    /**
     * Worker run on the pool. An image (file type 1) is posted directly to UpYun while the thread
     * waits for the callback; a video (file type 2) is handed to UploadVideoUtils and run returns
     * at once, with results arriving on upload_handler.
     */
    class DownLoadThread extends Thread {
        private int progress = -1;
        /**
         * Cleared by whichever callback ends the image request; run() polls it so the pool thread
         * stays busy until the request has finished.
         */
        private volatile boolean isLock = true;
        private volatile HttpHandler<Object> httpHandler;
        /**
         * Cleared by stopDownLoad, so that a failure caused by a user stop does not also send
         * TASK_ERROR.
         */
        private boolean isdownloading = true;
        private String version;
        private AccountInfo info;
        public void stopDownLoad() {
            isCancelled = true;
            isdownloading = false;
            if (httpHandler != null) { // an image upload ends in onCancelled
                httpHandler.cancel();
            }
            // Progress is saved only once a total is known; while fileSize is 0, no progress has
            // been reported yet.
            if (fileSize > 0) {
                saveDownloadInfo();
            }
            if (sqlUpLoadInfo != null && sqlUpLoadInfo.getFileType() == 2) {
                UploadVideoUtils.pauseUpload();
            }
            handler.sendEmptyMessage(TASK_STOP);
        }

        @Override
        public void run() {
            if (sqlUpLoadInfo != null && sqlUpLoadInfo.getFileType() == 1) {
                Log.e("上传","图片上传");
                try {
                    // Account and version are read first because the catch block below sends them
                    // with its failure report.
                    info = AppServer.getInstance().getAccountInfo();
                    version = AppUtils.getVersionName(AppContext.getInstance());
                    Log.e("上传","又拍云上传");
                    // Writes the record before the request starts, when breakpoints are supported.
                    saveDownloadInfo();
                    HttpUtils httpUtils = new HttpUtils();
                    // Connect and socket timeouts are both 60000 ms, that is 60 seconds.
                    httpUtils.configTimeout(60000);
                    httpUtils.configSoTimeout(60000);
                    String uploadpath = sqlUpLoadInfo.getFilePath();
                    RequestParams requestParams = new RequestParams();
                    File file = new File(uploadpath);
                    Calendar c = Calendar.getInstance();
                    // The save key built below is /year/month/day/ followed by the Md5 output for
                    // a random long, the current time in milliseconds and the file's extension.
                    // Calendar.MONTH counts from 0, so 1 is added. For photo.jpg, the part from
                    // the last dot is .jpg; a name without a dot makes substring(-1) throw, which
                    // ends in the outer catch as a failed upload.
                    Random r = new Random();
//               拼接图片的路径
                    String SAVE_KEY = "/" + c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/"
                            + c.get(Calendar.DATE) + "/" + AppUtils.Md5("" + r.nextLong()) + new Date().getTime() + file.getName().substring(file.getName().lastIndexOf("."));
                    String policy = null;
                    try {
                        // The policy combines the save key, the expiry from AppConfig and the
                        // bucket.
                        policy = UpYunUtils.makePolicy(SAVE_KEY, AppConfig.EXPIRATION, sqlUpLoadInfo.getBucket());
                    } catch (UpYunException e) {
                        e.printStackTrace();
                    }
                    // The signature is computed over the policy joined to the task's API key with
                    // "&"; policy, signature and file all go in the POST body.
                    String signature = UpYunUtils.signature(policy + "&" + sqlUpLoadInfo.getApikey());
                    requestParams.addBodyParameter("policy", policy);
                    requestParams.addBodyParameter("signature", signature);
                    requestParams.addBodyParameter("file", file);
                    String url = AppConfig.UPYUN_URL + sqlUpLoadInfo.getBucket() + "/";
                com.valvivo.kindergaten.util.UtilsLog.e("UpLoader", url + " policy:" + policy);

                    // send returns at once and the callbacks run later, so run() waits on isLock
                    // below until one of them finishes.
                    httpHandler = httpUtils.send(HttpRequest.HttpMethod.POST, url, requestParams, new RequestCallBack<Object>() {
                        @Override
                        public void onStart() {
                            com.valvivo.kindergaten.util.UtilsLog.e("UpLoader", "开始上传");
                            // State 0 marks the record as in progress; this code sets 1 on success
                            // and 3 on failure or cancel.
                            sqlUpLoadInfo.setState(0);
                        }

                        @Override
                        public void onSuccess(ResponseInfo<Object> objectResponseInfo) {
                            com.valvivo.kindergaten.util.UtilsLog.e("UpLoader", "上传成功");
                            String result = (String) objectResponseInfo.result;
                            try {
                                JSONObject object = new JSONObject(result);
                                String upyunUrl = object.getString("url");
                                com.valvivo.kindergaten.util.UtilsLog.e("UpLoader", "upyunUrl = " + upyunUrl);
                                // The reply's url field is a path, so the public address is the
                                // image host, then the bucket, then that path.
                                String resulturl = AppConfig.UPYUN_IMAGE_URL + sqlUpLoadInfo.getBucket() + upyunUrl;
                                sqlUpLoadInfo.setState(1);
                                sqlUpLoadInfo.setUrl(resulturl);
                                // The record's key holds the #*#*# marker; the marker is replaced
                                // with the final URL, and the AppUtils.Md5 result of that string
                                // becomes the new key, saved together with the URL.
                                String stringBuffer = sqlUpLoadInfo.getKey().replace("#*#*#",resulturl);
                                String key = AppUtils.Md5(stringBuffer);
                                sqlUpLoadInfo.setKey(key);
                                Log.e("UpLoader", "这个地方会是空吗:" + key);
                                datakeeper.saveUploadInfo(sqlUpLoadInfo);
                                handler.sendEmptyMessage(TASK_SUCCESS);
                                // Clearing the worker reference lets start() run the task again;
                                // isLock is cleared last to release run().
                                downLoadThread = null;
                                ondownload = false;
                                isLock = false;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("UpLoader", "解析失败：" + e.getMessage());
                                onFailure(new HttpException(0, e.getMessage()), result); // a reply without a url fails the task
                            }
                        }

                        @Override
                        public void onLoading(long total, long current, boolean isUploading) {
                            Log.e("UpLoader", "onLoading");
                            if (isUploading) {
                                downFileSize = current;
                                fileSize = total;
                                // The percentage uses integer division after scaling: current 512
                                // of total 2048 gives 51200 / 2048 = 25. Only upload-direction
                                // events update the counters.
                                int nowProgress = (int) ((current * 100) / total);
                                Log.e("UpLoader", "isUploading current : " + current + ", total : " + total);
                                progress = nowProgress;
                                handler.sendEmptyMessage(TASK_PROGESS);
                            }
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            // The failure is stored and broadcast with result code 2 before any
                            // listener handling.
                            sqlUpLoadInfo.setState(3);
                            datakeeper.saveUploadInfo(sqlUpLoadInfo);
                            postEvent(sqlUpLoadInfo.getTaskID(), 2);
                            com.valvivo.kindergaten.util.UtilsLog.e("UpLoader",e.getExceptionCode()+ "上传失败：" + e.toString());
                            // Skipped after stopDownLoad, which has already sent TASK_STOP. With
                            // breakpoints, the sent amount is kept and saved; without them, it is
                            // reset so that a restart begins from zero.
                            if (isdownloading) {
                                if (isSupportBreakpoint) {
                                    if (fileSize > 0) {
                                        saveDownloadInfo();
                                    }
                                    // Removes the worker from the pool queue if it is still there,
                                    // and clearing the reference lets start() retry.
                                    pool.remove(downLoadThread);
                                    downLoadThread = null;
                                    ondownload = false;
                                    handler.sendEmptyMessage(TASK_ERROR);
                                } else {
                                    downFileSize = 0;
                                    ondownload = false;
                                    downLoadThread = null;
                                    handler.sendEmptyMessage(TASK_ERROR);
                                }
                            }
                            isLock = false;
                        }

                        @Override
                        public void onCancelled(){
                            // Cancelling is requested by stopDownLoad, which already sent
                            // TASK_STOP, so here the record is only marked failed and run()
                            // released, with no TASK_ERROR.
                            sqlUpLoadInfo.setState(3);
                            datakeeper.saveUploadInfo(sqlUpLoadInfo);
                            postEvent(sqlUpLoadInfo.getTaskID(), 2);
                            com.valvivo.kindergaten.util.UtilsLog.e("UpLoader", "上传取消！！！"+" ");
                            isLock = false;
                        }
                    });
                    while (isLock) {
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    sqlUpLoadInfo.setState(3);
                    // Any exception while preparing the request or waiting for it takes the same
                    // path as onFailure and is also reported to the server log with the account's
                    // uid and role.
                    AppServer.getInstance().launchLog(info.getUid(), info.getRole(), 1, version, "UpLoader*"+e.toString(), new OnAppRequestListener() {
                        @Override
                        public void onAppRequest(int code, String message, Object obj) {
                            com.valvivo.kindergaten.util.UtilsLog.i("BaseActivity", "lauchLog complete code is : " + code);
                        }
                    });
                    datakeeper.saveUploadInfo(sqlUpLoadInfo);
                    com.valvivo.kindergaten.util.UtilsLog.i("UpLoader","这是什么错？"+ e.toString());
                    postEvent(sqlUpLoadInfo.getTaskID(), 2);
                    if (isdownloading) {
                        if (isSupportBreakpoint) {
                            if (fileSize > 0) {
                                saveDownloadInfo();
                            }
                            pool.remove(downLoadThread);
                            downLoadThread = null;
                            ondownload = false;
                            handler.sendEmptyMessage(TASK_ERROR);
                        } else {
                            downFileSize = 0;
                            ondownload = false;
                            downLoadThread = null;
                            handler.sendEmptyMessage(TASK_ERROR);
                        }
                    }
                    e.printStackTrace();
                }

        } else if (sqlUpLoadInfo != null && sqlUpLoadInfo.getFileType() == 2){
//                视频上传
                UploadVideoUtils.uploadImageToQNFilePath(sqlUpLoadInfo.getFilePath(), upload_handler);
            }else {
                // Any other file type sends nothing and starts no upload.
                Log.e("上传","什么情况");
            }
        }
    }

    /**
     * 设置是否支持断点
     */
    public void setSupportBreakpoint(boolean isSupportBreakpoint) {
        // Changes later saves and how stop and error treat the sent amount; stored data is not
        // touched.
        this.isSupportBreakpoint = isSupportBreakpoint;
    }

    /**
     * 发送事件
     */
    public static void postEvent(String taskID, int resultCode) {
        // Wraps the task ID and result code in a Message; this file posts code 2 for failures, and
        // the AppEvent's other arguments are fixed.
        android.os.Message message = new android.os.Message();
        message.what = resultCode;
        message.obj = taskID;
        EventBus.getDefault().post(new AppEvent(67, message, 1));
    }

    /**
     * 保存上传进度到数据库
     */
    private void saveDownloadInfo() {
        // With breakpoints off, nothing is written, so the stored record keeps its earlier
        // contents.
        if (isSupportBreakpoint) {
            sqlUpLoadInfo.setDownloadSize(downFileSize);
            datakeeper.saveUploadInfo(sqlUpLoadInfo);
            Log.e("UpLoader", "saveDownloadInfo 保存数据库 OK");
        }
    }

    private void startNotice() {
        // Runs on handler's thread; each listener receives the shared record through
        // getSQLUpLoadInfo.
        if (!listenerMap.isEmpty()) {
            Collection<UpLoadListener> c = listenerMap.values();
            Iterator<UpLoadListener> it = c.iterator();
            while (it.hasNext()) {
                UpLoadListener listener = it.next();
                listener.onStart(getSQLUpLoadInfo());
            }
        }
    }

    private void onProgressNotice() {
        Log.e("UpLoader", "onProgressNotice");
        if (!listenerMap.isEmpty()) {
            Collection<UpLoadListener> c = listenerMap.values();
            Iterator<UpLoadListener> it = c.iterator();
            while (it.hasNext()) {
                UpLoadListener listener = it.next();
                listener.onProgress(getSQLUpLoadInfo(), isSupportBreakpoint);
            }
        }
    }

    private void stopNotice() {
        // Without breakpoints, the sent amount is zeroed before listeners see it, so a stopped
        // task reports no progress.
        if (!isSupportBreakpoint) {
            downFileSize = 0;
        }
        if (!listenerMap.isEmpty()) {
            Collection<UpLoadListener> c = listenerMap.values();
            Iterator<UpLoadListener> it = c.iterator();
            while (it.hasNext()) {
                UpLoadListener listener = it.next();
                listener.onStop(getSQLUpLoadInfo(), isSupportBreakpoint);
            }
        }

    }

    private void errorNotice() {
        if (!listenerMap.isEmpty()) {
            Collection<UpLoadListener> c = listenerMap.values();
            Iterator<UpLoadListener> it = c.iterator();
            while (it.hasNext()) {
                UpLoadListener listener = it.next();
                listener.onError(getSQLUpLoadInfo());
            }
        }
    }

    private void successNotice() {
        if (!listenerMap.isEmpty()) {
            Collection<UpLoadListener> c = listenerMap.values();
            Iterator<UpLoadListener> it = c.iterator();
            while (it.hasNext()) {
                UpLoadListener listener = it.next();
                listener.onSuccess(getSQLUpLoadInfo());
            }
        }
        // The single success callback runs after all listeners, with the task ID and the same
        // record.
        if (upLoadSuccess != null) {
            upLoadSuccess.onTaskSeccess(sqlUpLoadInfo.getTaskID(), getSQLUpLoadInfo());
        }

    }

    /**
     * Created with no Looper argument, so it is bound to the thread that constructs the UpLoader,
     * which must have a Looper; all notices run on that thread, not on the worker or callback
     * threads.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if(msg.what==TASK_START){
                startNotice();
            }else if(msg.what==TASK_STOP){
                stopNotice();
            }else if(msg.what==TASK_PROGESS){
                onProgressNotice();
            }else if(msg.what==TASK_ERROR){
                errorNotice();
            }else if(msg.what==TASK_SUCCESS){
                successNotice();
            }
        }
    };

    // 处理七牛视频上传的回调消息
    Handler upload_handler = new Handler(){
        // Bound to the constructing thread like handler. UploadVideoUtils reports through the
        // what-codes labelled below, and error cases 2 to 4 reset progress and send TASK_ERROR
        // without saving the record.
        public void handleMessage(android.os.Message msg){
            switch (msg.what){
                case 1: // 上传完成
                    UtilsLog.e("UpLoader", "上传完成 100%,url = " + String.format("%s%s", AppConfig.QINIU_VIDEO_URL, msg.obj));
                    // msg.obj is appended to the video host to form the public URL.
                    String resulturl = String.format("%s%s", AppConfig.QINIU_VIDEO_URL, msg.obj);
                    String path = sqlUpLoadInfo.getFilePath();
                    // A source file whose path contains yey/ is deleted once uploaded; other
                    // source files are kept.
                    if(path.contains("yey/")){
                        FileUtils.deleteFile(path);
                    }
                    sqlUpLoadInfo.setState(1);
                    sqlUpLoadInfo.setUrl(resulturl);
                    if(sqlUpLoadInfo!=null && !TextUtils.isEmpty(sqlUpLoadInfo.getKey())){
                        String apikey = null;
                        // The key is rewritten only while it still holds the #*#*# marker, using
                        // the same replace-then-Md5 step as the image path; otherwise the key is
                        // kept as it is.
                        if(!TextUtils.isEmpty(sqlUpLoadInfo.getKey()) && sqlUpLoadInfo.getKey().contains("#*#*#")) {
                            String stringBuffer = sqlUpLoadInfo.getKey().replace("#*#*#", resulturl);
                            com.valvivo.kindergaten.util.UtilsLog.e("UpLoader", "上传成功了, stringBuffer is " + stringBuffer);
                            apikey = AppUtils.Md5(stringBuffer);
                        }else {
                            apikey = sqlUpLoadInfo.getKey();
                        }

                        sqlUpLoadInfo.setKey(apikey);
                        com.valvivo.kindergaten.util.UtilsLog.e("UpLoader", "上传成功了, setKey : " + apikey);
                        datakeeper.saveUploadInfo(sqlUpLoadInfo);
                        handler.sendEmptyMessage(TASK_SUCCESS);
                        downLoadThread = null;
                        ondownload = false;
                        // Resets UploadVideoUtils after a finished video, before any later upload.
                        UploadVideoUtils.reset();
                    }else{
                        Log.e("UpLoader","key is empty ? "+(sqlUpLoadInfo==null ?"null":sqlUpLoadInfo.getKey())+"End");
                    }
                    break;
                case 2: // 无法获取上传认证
                    UtilsLog.e("UpLoader", "无法获取上传认证");
                    downFileSize = 0;
                    ondownload = false;
                    downLoadThread = null;
                    handler.sendEmptyMessage(TASK_ERROR);
                    break;
                case 3: // 无法创建续传目录
                    UtilsLog.e("UpLoader", "无法创建续传目录");
                    downFileSize = 0;
                    ondownload = false;
                    downLoadThread = null;
                    handler.sendEmptyMessage(TASK_ERROR);
                    break;
                case 4: // 续传设置失败
                    UtilsLog.e("UpLoader", "续传设置失败");
                    downFileSize = 0;
                    ondownload = false;
                    downLoadThread = null;
                    handler.sendEmptyMessage(TASK_ERROR);
                    break;
                case 6: // 上传进度，arg1 为百分比
                    int percent = msg.arg1;
                    com.valvivo.kindergaten.util.UtilsLog.e("七牛上传进度",""+percent);
                    // For example, arg1 of 40 gives downFileSize 40 of fileSize 100, which
                    // listeners read as 40 percent.
                    downFileSize = percent;
                    fileSize = 100;
                    handler.sendEmptyMessage(TASK_PROGESS);
                    break;
                case 5: // 开始上传
                    UtilsLog.e("UpLoader", "开始上传");
                    break;
                case 0: // 上传终止

                    UtilsLog.e("UpLoader", "上传终止");
                    // An upload stopped before any progress message leaves fileSize at 0 and is
                    // not saved.
                    if(fileSize>0){
                        saveDownloadInfo();
                    }
                    handler.sendEmptyMessage(TASK_STOP);
                    break;
            }
        }
    };
}
