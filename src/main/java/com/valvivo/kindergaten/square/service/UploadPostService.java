/*
 * Runs one upload at a time for the "comment", "redbag" and "post" sources: images go one after
 * another on a worker thread, audio goes directly through UpYunUtil, and video goes through
 * UploadVideoUtils. onStartCommand picks the file type and path, and uploadFiles starts the work.
 * Results come back as EventBus AppEvents to onEventMainThread. Success is reported as event 60
 * with the joined URLs, and uploadState returns to 0. The image worker and the event handler share
 * imgsPathList, isLoop and the UpYunUtil.class monitor.
 */
package com.valvivo.kindergaten.square.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.receive.AppEvent;
import com.valvivo.kindergaten.square.upyun.UpYunUtil;
import com.valvivo.kindergaten.util.AppConfig;
import com.valvivo.kindergaten.util.BitmapUtil;
import com.valvivo.kindergaten.util.FileUtils;
import com.valvivo.kindergaten.util.StringUtils;
import com.valvivo.kindergaten.util.UploadVideoUtils;
import com.valvivo.kindergaten.util.UtilsLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * @description 上传service
 */
public class UploadPostService extends Service {

	/**
	 * Remote URLs of the images uploaded so far, in the order their event 62 arrives. A new list
	 * is made for each image upload, and its size compared with AppContext.imgPathList decides
	 * when the batch is complete.
	 */
	private List<String> imgsPathList;
	private String from;
	/**
	 * Kept after onStartCommand so that uploadCancel can choose how to stop the running upload.
	 */
	private int filetype;
    /**
     * 0 means idle and 1 means an upload is running; a start request while it is 1 only shows a
     * toast.
     */
    private int uploadState = 0;
	
	/**
	 * The image worker reads this after each wake-up; it is written only under the UpYunUtil.class
	 * lock.
	 */
	private boolean isLoop;
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so no binder is returned.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// EventBus throws if the same subscriber registers twice, hence the check.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service with a null intent, and such a restart
		// is ignored here.
		if(intent != null){
			Log.e("UploadPostService", "onStartCommand");
			if(uploadState == 0) {

                from = AppContext.getInstance().uploadFrom;
                // Only these three sources start an upload, and only they mark it running.
                if ("comment".equals(from)
                        || "redbag".equals(from)
                        || "post".equals(from)) {
                    uploadState = 1;

                    // The value is -1 when the extra is missing, which reaches the default branch
                    // of uploadFiles and leaves the service idle.
                    filetype = intent.getIntExtra("filetype", -1);
                    String fileurl = "";
                    switch (filetype) {
                        case 2: // 图片
                        case 5: // 评论图片
                            // Image uploads join the shared AppContext.imgPathList into one
                            // string; uploadFiles reads the same list again.
                            fileurl = StringUtils.getListString(AppContext.imgPathList);
                            break;
                        case 3: // 视频
                        case 4: // 音频
                            fileurl = intent.getStringExtra("file_url");
                            break;
                        default:
                            break;
                    }
                    uploadStart(filetype, fileurl);
                }
            } else {
                Toast.makeText(AppContext.getInstance(), "正在上传", Toast.LENGTH_SHORT).show();
            }
		}
		return START_STICKY;
	}
	
	private void uploadStart(int filetype, String fileurl) {
		uploadFiles(filetype, fileurl);
		// Event 59 is posted as soon as uploadFiles returns. For images that is right after the
		// worker thread starts, not after any upload ends.
		EventBus.getDefault().post(new AppEvent(59));
	}

	private void uploadFiles(final int type, String fileurl){
		final UpYunUtil util = new UpYunUtil(type);
		switch (type) {
		case 2:
		case 5:
			isLoop = true;
			imgsPathList = new ArrayList<String>();
			// The shared list is rebuilt from the comma-separated fileurl only when it is empty,
			// e.g. "a.jpg,b.jpg" gives two paths.
			if(AppContext.imgPathList.size() == 0) {
				String[] urls = fileurl.split(",");
				Collections.addAll(AppContext.imgPathList, urls);
			}
			util.setImgListSize();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The next index comes from util.getCount(), not i + 1, so the loop advances
					// only as far as the uploader's count.
					for(int i = 0; i < AppContext.imgPathList.size(); i = util.getCount()){
						String image_path = AppContext.imgPathList.get(i);
						// Each image is compressed before upload; the compressed copies under
						// AppConfig.SQUARE_IMAGE_COMPRESS are deleted once the whole batch
						// succeeds.
						image_path = BitmapUtil.getCompressImagePath(image_path);
						Log.e("UploadPostService", "开始上传第" + (i + 1) + "张");
						util.upload(image_path);
						// After each upload the thread waits on the UpYunUtil.class monitor until
						// the uploader's count passes i (event 62) or releseThread clears isLoop.
						// Both are checked under this lock before waiting, so a notify that came
						// first is not lost. notify wakes a single waiter, so only one such loop may
						// run at a time.
						synchronized (UpYunUtil.class) {
							try {
								Log.e("UploadPostService", "线程阻塞");
								while (isLoop && util.getCount() == i) {
									UpYunUtil.class.wait(); // 等待第一张上传成功，接着上传下一张
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// A cancel, an exception or onDestroy clears isLoop, which ends the loop
						// before the next image.
						if(!isLoop) {
							break;
						}
					}
				}
			}).start();
			break;
		case 4:
			// Audio goes straight to UpYunUtil, with no compression and no worker thread.
			util.upload(fileurl);
			break;
		case 3:
			final File uploadFile = new File(fileurl);
			// A missing video file resets the state at once, and no result or error event follows.
			if(uploadFile.exists()){
				Toast.makeText(this, "开始上传", Toast.LENGTH_SHORT).show();
				Log.i("qiniu","开始上传。。。。,path = "+fileurl);
				UploadVideoUtils.upload(uploadFile);
			}else{
				Log.i("qiniu","uploadFile is null 。。。。");
				uploadState = 0;
			}
			
			break;
		default:
			uploadState = 0; // nothing to upload
			break;
		}
	}
	
    /**
     * No thread mode is given, so EventBus calls this on the thread that posted the event.
     */
    @Subscribe
	public void onEventMainThread(AppEvent event) {
		int type = event.getType();
		switch (type) {
		//上传图片
			case 62: {
				
				String image_upyun_url = (String) event.getParams().get("square_image_upyun_urls");
				
				imgsPathList.add(image_upyun_url);
				
				Log.e("UploadPostService", "第" + imgsPathList.size() + "张上传成功");
				
				synchronized (UpYunUtil.class) {
					Log.e("UploadPostService", "线程唤醒，传下一张");
					// The worker waiting after util.upload wakes, rechecks the count and moves on
					// to the next image.
					UpYunUtil.class.notify(); // 唤醒上传下一张
				}

				// With three images, the third event 62 makes both sizes 3, and the batch is
				// reported.
				if(imgsPathList.size() == AppContext.imgPathList.size()){ //所有图片上传成功，通知更新UI
					String file_url = StringUtils.getListString(imgsPathList);
					// The shared list is cleared only after the URLs are joined, so the size check
					// above holds for every earlier event.
					AppContext.imgPathList.clear();
					FileUtils.deleSDFolder(new File(AppConfig.SQUARE_IMAGE_COMPRESS)); // 删除压缩图片
					updateState(file_url);
				}
				break;
			}
			//上传音频
			case 63: {
				String audio_url = (String) event.getParams().get("square_audio_upyun_url");
				Log.e("audio_url:", audio_url);
				updateState(audio_url);
				break;
			}
			//上传视频
			case 37: {
				String video_url = (String) event.getParams().get("square_video_cc_url");
				Log.e("video_url:", video_url);
				updateState(video_url);
				break;
			}
            //上传异常
            case 46:
				// Event 46 falls through to 72, so an upload error is handled exactly like a
				// cancel.
				UtilsLog.e("UploadPostService", "receive upload exception");
                // fall through
			//上传取消
			case 72: 
				UtilsLog.e("UploadPostService", "receive upload cancel");
                uploadCancel();
                break;
			default:
				break;
		}
	}
	
	private void updateState(String file_url){
		// Only these sources receive event 60 with the result URL, but the state is reset either
		// way.
		if("comment".equals(from) || "redbag".equals(from) || "post".equals(from)){
			Map<Object, Object> params= new HashMap<Object,Object>();
			params.put("file_url", file_url);
            EventBus.getDefault().post(new AppEvent(60,params));
        }
		uploadState = 0;
	}

    private void uploadCancel() {
        UtilsLog.e("UploadPostService", "do upload cancel");
        switch (filetype) {
            case 2:
            case 5:
                UtilsLog.e("UploadPostService", "do images upload cancel");
                // For images, stopping the worker is enough; images already uploaded stay in
                // imgsPathList.
                releseThread();
                break;
            case 3:
				UtilsLog.e("UploadPostService", "do video upload cancel");
                UploadVideoUtils.cancel();
                break;
            // Audio has no cancel step beyond the state reset below.
            case 4:
				UtilsLog.e("UploadPostService", "do audio upload cancel");
                break;
            default:
                break;
        }
        // The state is reset for every file type, so a new start is accepted right after any
        // cancel.
        uploadState = 0;
    }
	
	@Override
	public void onDestroy() {
		UtilsLog.e("UploadPostService", "onDestroy");
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		releseThread(); // a waiting image thread ends with the service
	}

	/**
	 * The notify and the clearing of isLoop happen under one lock. The woken worker must reacquire
	 * that lock, so it always sees isLoop false and breaks out.
	 */
	private void releseThread(){
        synchronized (UpYunUtil.class) {
            Log.e("UploadPostService", "线程唤醒,销毁");
            UpYunUtil.class.notify();
            isLoop = false;
        }
	}
	
}
