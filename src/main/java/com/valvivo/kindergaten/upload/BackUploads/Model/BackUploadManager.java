/*
 * Keeps one shared manager that turns image lists or a video file into upload tasks, saves each
 * task as a file under tmp/back_upload/task on external storage, and hands the work to a
 * BackUploadPool whose background loop does the uploading. Callers should set the UID and app name
 * first. Task listing, removal and the pool's task search match tasks by UID, and the folders are
 * built from the app name. Upload progress comes back through postUploadDelegate, which passes a
 * status to up to two delegates and broadcasts an intent for Post results.
 */
package com.valvivo.kindergaten.upload.BackUploads.Model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BackUploadManager{

	private static BackUploadManager instance = null;
	/**
	 * Creates the shared instance on first call, and the constructor's cleanup already reads
	 * external storage at that point.
	 */
	public static BackUploadManager getInstance() {
		if (instance == null) {
			synchronized (BackUploadManager .class) {
				if (instance == null) {
					instance = new BackUploadManager();
				}
			}
		}
		return instance;
	}

	public String getPostNotification()
	{
		return "back_upload_post";
	}
	
	/**
	 * Both receive each status from postUploadDelegate, delegate first.
	 */
	BackUploadDelegate delegate;
	BackUploadDelegate delegate_for_my_upload;
	public void setDelegateForMyUpload(BackUploadDelegate d)
	{
		delegate_for_my_upload = d;
	}
	
	/**
	 * Null until setUID. While null, loadTask and removeFinishTask match no task, and new tasks
	 * are saved with a null uid.
	 */
	String current_uid = null;
	public String getUID()
	{
		return current_uid;
	}
	
	public void setUID(String uid)
	{
		current_uid = uid;
	}
	
	/**
	 * This initializer runs before the constructor body, so the cleanup done at construction scans
	 * the folders under this default name.
	 */
	protected String app_name = "BackUploadDemo";
	public BackUploadManager()
	{
		clearExpiredFiles();
	}
	
	public String upy_key_bucket;
	public String upy_passcode;
	public String upy_default_url_suffix;
	public void setUpyWithKeyBucket(String key_bucket, String passcode,String default_url_suffix)
	{
		upy_key_bucket =  key_bucket;
		upy_passcode =  passcode;
		upy_default_url_suffix = default_url_suffix;
	}
	
	public String qiniu_domain;
	public String qiniu_token_url;
	public void setQiniuWithDomain(String domain,String url)
	{
		qiniu_domain =  domain;
		qiniu_token_url = url;
	}
	
	/**
	 * Reads the label resource of the app's own package and uses that string as the folder name. A
	 * failed lookup keeps the old name. createPaths runs either way, so task, video_tmp and
	 * img_tmp exist under whichever name is in effect.
	 */
	public void setAppName(Context context)
	{
		try
		{
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo;
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			int labelRes = packageInfo.applicationInfo.labelRes;
			String name = context.getResources().getString(labelRes);
			if (name != null)
				app_name = name;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		createPaths();
	}
	
	public String getAppName()
	{
		if (app_name == null)
			app_name = "BackUploadDemo";
		return app_name;
	}
	

	void clearExpiredFiles()
	{
		clearExpiredFile("task");
		clearExpiredFile("video_tmp");
		clearExpiredFile("img_tmp");
	}
	
	/**
	 * Deletes direct children older than 15 days (3600*24*15 = 1,296,000 s). For example, a file
	 * changed 16 days ago is 1,382,400 s old and goes, while one from 14 days ago stays. Errors
	 * are ignored.
	 */
	void clearExpiredFile(String e_path)
	{
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		String app_name = getAppName();
	    path = path + File.separator + app_name + "/tmp/back_upload/"+e_path;
	    
        try 
        {
        	File ff = new File(path);
        	if (ff.exists()) 
        	{
        		File[] files = ff.listFiles();
        		if (files == null || files.length ==0) 
        			return;
        		for (int x = 0; x < files.length; x++) 
        		{
        			File file = files[x];
        			long t = System.currentTimeMillis() - file.lastModified();
        			t = t / 1000;
        			if (t > 3600 * 24 * 15) 
        				file.delete();
        		}
        	} 
        } 
        catch (Exception e) 
        {
        }
	}
	
	/**
	 * Packs sender, result, task and progress into one status for both delegates. Only Post
	 * results also send a broadcast, using the action from getPostNotification.
	 */
	public void postUploadDelegate(Object sender,
			BackUploadResult result,
			BackUploadTask task,
			float progress,
			String video_url,
			ArrayList<String>array_image_url)
	{
		BackUploadStatus status = new BackUploadStatus();
		status.sender = sender;
		status.result = result;
		status.task = task;
		status.progress = progress;
		if (delegate != null) 
			delegate.onUploadStatus(status);
		
		if (delegate_for_my_upload != null) 
			delegate_for_my_upload.onUploadStatus(status);

		if (result == BackUploadResult.Post) 
		{
			Log.d("back_upload","broad cast: "+getPostNotification());
			final Intent intent = new Intent(getPostNotification());
			AppContext.getContext().sendBroadcast(intent);
		}
	}
	
	void createPaths()
	{
		createPath("task");
		createPath("video_tmp");
		createPath("img_tmp");
	}
	
	void createPath(String c_path)
	{
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		String app_name = getAppName();
	    path = path + File.separator + app_name + "/tmp/back_upload/"+c_path;
	    
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs(); //创建文件夹
        }	
	}
	
	public void stopBackgroundTask()
	{
		if (pool != null)
			pool.stop();
	}
	
	/**
	 * Returns false when the pool refuses, which it does while it has a current task or its agent
	 * is busy.
	 */
	public boolean uploadTask(BackUploadTask task)
	{
		if (pool == null)
			return false;
		return pool.uploadTask(task);
	}
	
	public BackUploadTask getUploadingTask()
	{
		if (pool == null)
			return null;
		return pool.getUploadingTask();
	}
	
	/**
	 * Lists up to 15 tasks of the current UID, walking listFiles from the end. It returns null
	 * when the folder is missing or empty, and an empty list when nothing matches or an exception
	 * stops the scan. It also starts the pool, so listing tasks resumes background uploading.
	 */
	public ArrayList<BackUploadTask> loadTask()
	{
		final int MAX_COUNT = 15;
		ArrayList<BackUploadTask> array = new ArrayList<BackUploadTask>();
		try
		{
			String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			String app_name = getAppName();
		    path = path + File.separator + app_name + "/tmp/back_upload/task";
		    File folder = new File(path);
		    if (!folder.exists()) 
		    	return null;
		    File[] files = folder.listFiles();
		    if (files == null || files.length == 0)
		    	return null;
		    int count = 0;
		    
		    BackUploadTask uploading_task = getUploadingTask();
		    for (int x = files.length-1; x>= 0; x--)
		    {
		    	File file = files[x];
		    	BackUploadTask task = new BackUploadTask();
		    	if (!task.fromFile(file))
		    		continue;
		    	// A copy read from disk lacks the live speed and remaining time, so these are
		    	// taken from the pool's current task with the same cid.
		    	if (uploading_task != null && uploading_task.cid == task.cid)
		    	{
		    		task.tmp_status_speed = uploading_task.tmp_status_speed;
		    		task.tmp_rest_time= uploading_task.tmp_rest_time;
		    	}
		    	if (current_uid == null || task.uid == null)
		    		continue;
		    	if (current_uid.equals(task.uid) == false)
		    		continue;
		    	array.add(task);
		    	count ++;
		    	if (count >= MAX_COUNT)
		    		break;
		    }
		}
		catch(Exception e)
		{
			
		}
		Log.d("back_upload", "load task: "+String.valueOf(array.size()));
		if (pool != null)
			pool.start();
		return array;
	}
	
	/**
	 * Deletes only the task files that belong to the current UID and are marked posted. Read
	 * errors are ignored.
	 */
	public void removeFinishTask()
	{
		ArrayList<BackUploadTask> array = new ArrayList<BackUploadTask>();
		try
		{
			String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			String app_name = getAppName();
		    path = path + File.separator + app_name + "/tmp/back_upload/task";
		    File folder = new File(path);
		    if (!folder.exists()) 
		    	return;
		    File[] files = folder.listFiles();
		    if (files == null || files.length == 0)
		    	return;
		    for (int x = files.length-1; x>= 0; x--)
		    {
		    	File file = files[x];
		    	BackUploadTask task = new BackUploadTask();
		    	if (!task.fromFile(file))
		    		continue;
		    	if (!task.is_post)
		    		continue;
		    	if (current_uid == null || task.uid == null)
		    		continue;
		    	if (current_uid.equals(task.uid) == false)
		    		continue;
		    	task.removeFile();
		    }
		}
		catch(Exception e)
		{
			
		}		
	}
	
	BackUploadPool pool = new BackUploadPool();
	/*
	 * array_images<>:图片路径[String]
	 * dict_post_params<>:请求参数字典(提交请求包)[服务器参数]
	 * post_url:提交地址[String]
	 * video_param:自定义视频本身参数(media)[String]
	 * space_prefix:自定义文件名称(_file)[String]
	 * */
	public boolean addImagesTask(Context context,
			String tag,
			ArrayList<String> array_images,
			HashMap<String, String> dict_post_params,
			String post_url,
			String video_param,
			String space_prefix,String passcode_upy,boolean use_origin_image)
	{
		// A null among these arguments, or an empty image list, rejects the task before anything
		// is written. space_prefix and passcode_upy may be null.
		if (tag == null || array_images == null || dict_post_params == null || post_url == null || video_param == null)
			return false;
		if (array_images.size() == 0)
			return false;
		
		// check before add task
		long total_size = 0;
		// A path that cannot be read counts as 0 bytes, because getFileSize returns 0 on any
		// failure.
		for (String file : array_images)
		{
			total_size += getFileSize(file);
		}
		long rest_space = getSdRestSpace();
		// Needs 20% headroom over the images' total. For example, 100 MB of images needs at least
		// 120 MB free.
		if (rest_space < total_size * 1.2) //预测能剩下点空间
		{
			// not enough space
			if (context != null)
				MainActivity.showErrorText("存储空间不足，请清理存储卡");
			return false;
		}
		
		// The task is written with toFile before the pool starts, because the pool finds its work
		// by reading the task folder.
		BackUploadTask task = new BackUploadTask();
		task.tag = tag;
		task.dict_post_params = dict_post_params;
		task.post_url = post_url;
		task.media_param = video_param;
		task.upy_passcode = passcode_upy;
		task.use_orgin_image = use_origin_image;
		task.uid = current_uid;
		task.addImagesWithArray(array_images,space_prefix);
		task.toFile();
		pool.start();
		return true;
	}
	
	/**
	 * Takes available() on a fresh stream as the size. Any error, such as a missing file, gives 0.
	 */
	long getFileSize(String file)
	{
		long size = 0;
		try
		{
	        FileInputStream fis= null;
	        fis = new FileInputStream(file);
            size = fis.available(); 		
            fis.close();
		}
		catch(Exception ec)
		{
			
		}
		return size;
	}
	
	/**
	 * Free bytes are available blocks times block size. For example, 1,000,000 blocks of 4096
	 * bytes give 4,096,000,000 bytes.
	 */
	long getSdRestSpace()
	{
		File path = Environment.getExternalStorageDirectory();
	    StatFs stat = new StatFs(path.getPath());     
	    long blockSize = stat.getBlockSizeLong();
	    long availableBlocks = stat.getAvailableBlocksLong();   
	    return availableBlocks * blockSize;
	}
	

	public boolean addVideoTask(Context context,
			String tag,
			String video_file,
			HashMap<String, String> dict_post_params,
			String post_url,
			String video_param,
			String space_prefix)
	{
		if (tag == null || video_file == null || dict_post_params == null || post_url == null || video_param == null)
			return false;
		
		// check before add task
		long total_size = 0;
		total_size += getFileSize(video_file);
		long rest_space = getSdRestSpace();
		// Needs twice the video size free, because a full copy and a thumbnail are written. A 50
		// MB video needs 100 MB free.
		if (rest_space < 2*total_size) //预测能剩下点空
		{
			// not enough space
			if (context != null)
				MainActivity.showErrorText("存储空间不足，请清理存储卡");
			return false;
		}
		BackUploadTask task = new BackUploadTask();
		task.tag = tag;
		task.dict_post_params = dict_post_params;
		task.post_url = post_url;
		task.media_param = video_param;
		task.uid = current_uid;

        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		String app_name = getAppName();
		path = path + File.separator + app_name + "/tmp/back_upload/video_tmp";
        // The thumbnail .jpg and the .mp4 copy share one timestamp name, and the milliseconds keep
        // apart tasks added within the same second.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
        String name = df.format(new java.util.Date());
        //get image from video first frame:
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
    	Bitmap bitmap = null;
    	FileOutputStream fos = null;
  
		try
		{
	    	mmr.setDataSource(video_file);
	    	try 
	    	{
	        	// Takes the sync frame nearest the start and saves it as a JPEG at quality 90. If
	        	// no frame can be read, the bitmap is null, compress throws a RuntimeException,
	        	// and the task is rejected.
	        	bitmap = mmr.getFrameAtTime(0,MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
				String file = path + File.separator + name + ".jpg";
				File fil = new File(file);
				fos = new FileOutputStream(fil);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);//向缓冲区之中压缩图片
				fos.flush();
				fos.close();
	    	} 
	    	catch (RuntimeException e) 
	    	{
	    		return false;
	    	} 
	    	catch (FileNotFoundException e) 
	    	{
				return false;
			} 
	    	catch (IOException e) 
	    	{
				return false;
			}
		}
		catch(Exception ec)
		{
			return false;
		}
		finally
		{
			// Runs on every path, including the early returns, so the retriever and the bitmap are
			// released.
			if (bitmap != null)
				bitmap.recycle();
			try
			{
				mmr.release();
				if (fos != null)
					fos.close(); // still open when compress or flush threw
			}
			catch (IOException e)
			{
			}
		}
    	//get image done
		
        try
        {
            File f = new File(video_file);  
            if (f.exists()) {  
            	String file = path + File.separator + name + ".mp4";
            	// From here on the task stores the copy's path in video_tmp, not the caller's
            	// file.
            	video_file = file;
                try (InputStream is = new FileInputStream(f);
                     OutputStream os = new FileOutputStream(new File(file))) {
                    byte[] buffer = new byte[1024]; 
                    int byteCount = 0;  
                    while((byteCount = is.read(buffer))>0)  {  
                        os.write(buffer, 0, byteCount); 
                    }
                }
            } else {
            	return false;
            }
        }
        catch (Exception e)
        {
        	new File(path + File.separator + name + ".mp4").delete(); // no partial copy stays
        	return false;
        }


		task.addVideoWithFile(video_file,space_prefix);
		task.toFile();
		pool.start();
		return true;
	}
	

}
