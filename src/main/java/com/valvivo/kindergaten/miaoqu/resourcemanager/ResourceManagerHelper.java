/*
 * Drives resource setup from the state stored by ResourceManager: state 0 unpacks the bundled
 * asset zip, state 1 unpacks the last downloaded version zip, and state 2 reports ready at once.
 * setOnHandleResourceListener should be called first, so that results reach a listener and the
 * download error path has its Context. updateNewVersion fetches version info from the server and
 * downloads a zip whose version differs from the local one. It then stores that version and state
 * 1, so the next handleResource call unpacks it. A successful unpack sets state 2 and deletes the
 * backup folder.
 */
package com.valvivo.kindergaten.miaoqu.resourcemanager;

import android.content.Context;
import android.util.Log;

import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.net.OnAppRequestListener;
import com.valvivo.core.net.OnDownloadListener;
import com.valvivo.kindergaten.util.FileUtils;
import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.miaoqu.resourcemanager.entity.VersionInfoEntity;
import com.valvivo.kindergaten.miaoqu.resourcemanager.loading.LoadingViewModel;
import com.valvivo.kindergaten.util.UtilsLog;

import java.io.File;

public class ResourceManagerHelper {

	private OnHandleResourceListener listener;
	private Context context;
	/**
	 * Caches the state read by handleResource so that unzip failures can be reported differently
	 * for state 0 and state 1.
	 */
	private int resState;
	
	
	public void setOnHandleResourceListener(Context c, OnHandleResourceListener l) {
		this.listener = l;
		this.context = c;
	}
	
	public void handleResource() {
		resState = ResourceManager.getResState();
		UtilsLog.e("ResourceManagerHelper", "check res state = " + resState);
		// Any stored value other than 0, 1 or 2 matches no case, so nothing is done and no
		// listener is called.
		switch (resState){
		case 0: handleFirstZipRes();
			break;
		case 1: handleLastZipRes();
			break;
		case 2: 
				UtilsLog.e("ResourceManagerHelper", "handle last zip success");
				if (listener != null) listener.onResourceReady();
			break;
		}
	
	}
	
	private void handleFirstZipRes() {
		UtilsLog.e("ResourceManagerHelper", "handle first zip res");
		ResourceManager.getInstance().handleResourceZip("czpg.zip", new MyHandleResourceZipListener());
	}
	
	private void handleLastZipRes() {
		UtilsLog.e("ResourceManagerHelper", "handle last zip res");
		// The name is built from the stored float the same way downloadResource builds it from
		// newVer, so version 1.5 gives CZPG1.5.zip in both places.
		String zipFullPath = ResourceManager.DIR_RESOURCEZIP + "CZPG" + ResourceManager.getCurrentVersion() + ".zip";
		ResourceManager.getInstance().handleResourceZip(zipFullPath, new MyHandleResourceZipListener());
	}
	
	public void updateNewVersion() {
		LoadingViewModel.geth5update("czpg", new OnAppRequestListener() {
			
			@Override
			public void onAppRequest(int code, String message, Object obj) {
				if (code == 0) { 
					VersionInfoEntity info = (VersionInfoEntity)obj;
					if (info != null) {
						UtilsLog.e("ResourceManagerHelper", "VersionInfo read ok");
						float newVer = info.getVersion();
						String resUrl = info.getUrl();
						float locVer = ResourceManager.getCurrentVersion();
						UtilsLog.e("ResourceManagerHelper", "check update newVer : " + newVer + ", locVer : " + locVer);
						// Floats are compared exactly, so any difference at all, including a lower
						// server version, triggers a download.
						if (newVer != locVer) { 
							UtilsLog.e("ResourceManagerHelper", "need update");
							if (resUrl == null || "".equals(resUrl)) {
								Log.e("ResourceManagerHelper", "null download url");
							} else {
								Log.e("ResourceManagerHelper", "download url" + resUrl);
								downloadResource(newVer+"", resUrl, newVer);
							}
						} else {
							UtilsLog.e("ResourceManagerHelper", "newVer = locVer : " + locVer);
						}
					}
				} else {
					UtilsLog.e("ResourceManagerHelper", "VersionInfo read fail");
				}
			}
		} );
	}
	
   
	
	
////////////private methods ///////////	
	private void downloadResource(String fileName, String url, final float newVer) {
		UtilsLog.e("ResourceManagerHelper", "download res url = " + url);
		String _fileName = ResourceManager.DIR_RESOURCEZIP
						+ "CZPG" +  fileName + ".zip";
		AppServer
				.getInstance(AppContext.getInstance())
				.downloadFile(url,_fileName,new OnDownloadListener() {
							@Override
							public void onDownloadStart(int code, String message) {
								UtilsLog.e("ResourceManagerHelper", message);
							}
							@Override
							public void onDownloading(int code, String message,
									int process) {
								UtilsLog.e("ResourceManagerHelper", message + " process = " + process);
							}
							@Override
							public void onDownloadError(int code, String message) {
								Log.e("ResourceManagerHelper", message);
								((BaseActivity)context).cancelLoadingDialog();
								showRetryDialog(newVer);
							}
							@Override
							public void onDownloadEnd(int code, String message,String path) {
								UtilsLog.e("ResourceManagerHelper", message + ",\u5f00\u59cb\u89e3\u538b");
								// Finishing the download only records the new version and state 1;
								// the zip is unpacked by a later handleResource call.
								ResourceManager.setCurrentVersion(newVer);
								ResourceManager.setResState(1);
							}
					 });
	}
	
	private void showRetryDialog(final float newVer) {
	}
	
	
	
	class MyHandleResourceZipListener implements OnHandleResourceZipListener {
		@Override
		public void onReady(String okInfo, Object obj) {
			UtilsLog.e("ResourceManagerHelper", okInfo);
			// State 2 is stored before the backup folder is deleted and before the listener is
			// told, so the next launch skips unpacking.
			ResourceManager.setResState(2);
			FileUtils.deleSDFolder(new File(ResourceManager.DIR_RESOURCE_BACKUP));
			
			if (listener != null) listener.onResourceReady();
		}
		@Override
		public void onUnZipFailed(String failInfo, Object obj) {
			UtilsLog.e("ResourceManagerHelper", failInfo);
			// In state 1 an unzip failure is passed on as an unzip failure, while in state 0 it is
			// passed on as a copy failure.
			if (resState == 1) { 
				if (listener != null) listener.onUnZipFailed(failInfo, obj);
			} else if(resState == 0){ 
				if (listener != null) listener.onCopyFailed(failInfo, obj);
			}
		}
		@Override
		public void onCopyFailed(String failInfo, Object obj) {
			UtilsLog.e("ResourceManagerHelper", failInfo);
			if (listener != null) listener.onCopyFailed(failInfo, obj);
		}
	}

}
