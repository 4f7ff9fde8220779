/*
 * Unpacks a resource zip, taken either from the app assets or from a file path, into a backup
 * folder and then copies that folder into the live resource folder. The work runs on a new
 * background thread and reports the result through OnHandleResourceZipListener. The resource
 * version and a progress state are kept in shared preferences under "resver" and "res_state".
 * getInstance also creates the three working folders whenever it is called, so they exist before
 * any unzip writes into them.
 */
package com.valvivo.kindergaten.miaoqu.resourcemanager;

import android.util.Log;

import com.valvivo.kindergaten.util.UtilsLog;
import com.valvivo.kindergaten.util.FileUtils;
import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.util.AppConfig;
import com.valvivo.kindergaten.util.SharedPreferencesHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ResourceManager {
	private static ResourceManager instance = null;
	public static final String DIR_RESOURCE = AppConfig.DIR_ROOT_CZPG + "/";
	public static final String DIR_RESOURCEZIP = AppConfig.DIR_ROOT_CZPG
			+ "/zip/";
	public static final String DIR_RESOURCE_BACKUP = AppConfig.DIR_ROOT_CZPG + "/backup/";
	public static final String DIR_RESOURCE_INDEX = AppConfig.DIR_ROOT_CZPG+ "/index.html";

	private ResourceManager() {

	}

	/**
	 * The folder checks run on every call, not only when the instance is first created, so a
	 * folder deleted later is made again the next time this is called.
	 */
	public static ResourceManager getInstance() {
		if (instance == null)
			instance = new ResourceManager();

		File f = new File(DIR_RESOURCE);
		if (!f.exists()) {
			f.mkdirs();
		}
		
		f = new File(DIR_RESOURCE_BACKUP);
		if (!f.exists()) {
			f.mkdirs();
		}
		
		f = new File(DIR_RESOURCEZIP);
		if (!f.exists()) {
			f.mkdirs();
		}
		
		return instance;
	}
	
	/**
	 * Returns 0 when no version has been stored yet.
	 */
	public static float getCurrentVersion() {
		SharedPreferencesHelper sf = SharedPreferencesHelper.getInstance(AppContext.getInstance());
		return  sf.getFloat("resver", 0);
	}
	
	public static void setCurrentVersion(float v) {
		SharedPreferencesHelper sf = SharedPreferencesHelper.getInstance(AppContext.getInstance());
		sf.setFloat("resver", v);
	}
	
	/**
	 * Returns 0 when nothing is stored; ResourceManagerHelper reads 0 as "unpack the bundled zip",
	 * 1 as "unpack the downloaded zip" and 2 as "ready".
	 */
	public static int getResState() {
		SharedPreferencesHelper sf = SharedPreferencesHelper
				.getInstance(AppContext.getInstance());
		int result = sf.getInt("res_state", 0);
		return result;
	}
	
	public static void setResState(int state){
		SharedPreferencesHelper sf = SharedPreferencesHelper
				.getInstance(AppContext.getInstance());
		sf.setInt("res_state", state);
	}
	
	
	/**
	 * Listener callbacks run on the worker thread, not the caller's thread. Unzip errors and copy
	 * errors are caught by separate handlers, so the listener can tell the two stages apart.
	 */
	public void handleResourceZip(final String path, final OnHandleResourceZipListener listener) {
		new Thread() {
			public void run() {
				try {
					// assets中与文件读取
					if ("czpg.zip".equals(path)) {
						unZipFromAsset(path, DIR_RESOURCE_BACKUP, true);
					}
					// SD卡读取
					else {
						// check
						File file = new File(path);
						if (!file.exists()) {
							Log.e("ResourceManager", "handleResourceZip check fail");
							if (listener != null) listener.onUnZipFailed("zip\u6587\u4ef6\u4e0d\u5b58\u5728", null);
							return;
						}
						UtilsLog.e("ResourceManager", "handleResourceZip check ok");
						unZipFromLocal(path, DIR_RESOURCE_BACKUP, true);
					}
					try { 
					  // The copy runs only after the unzip into the backup folder has finished
					  // without an exception.
					  FileUtils.copyFolder(DIR_RESOURCE_BACKUP, DIR_RESOURCE);
					  if (listener != null) listener.onReady("\u8d44\u6e90\u51c6\u5907ok", DIR_RESOURCE);
					} catch (IOException e) {
						Log.e("ResourceManager", "handleResourceZip copy fail," + e.getMessage());
						if (listener != null) listener.onCopyFailed("\u8d44\u6e90\u5907\u4efd\u5931\u8d25\uff0c\u8bf7\u6e05\u7406\u7a7a\u95f4\u540e\u518d\u5c1d\u8bd5", null);
					}
				} catch (IOException e2) {
					Log.e("ResourceManager", "handleResourceZip unzip fail," + e2.getMessage());
					if (listener != null) listener.onUnZipFailed("\u89e3\u538b\u5931\u8d25,\u8bf7\u6e05\u7406\u7a7a\u95f4\u540e\u518d\u5c1d\u8bd5", null);

				}
			}
		}.start();

	}
	
	public void unZipFromAsset(String fileName, String fileDir, boolean isReWrite) throws IOException {
		InputStream inputStream = AppContext
				.getInstance().getAssets().open(fileName);
		unZipFromInstream(fileDir, isReWrite, inputStream);
	}

	/**
	 * A missing file only logs and returns, without throwing; handleResourceZip checks that the
	 * file exists before calling this.
	 */
	public void unZipFromLocal(String fullPath, String fileDir, boolean isReWrite) throws IOException {
		File file = new File(fullPath);
		if (!file.exists()) {
			Log.e("ResourceManager", "unZipFromLocal file don't exist");
			return; 
		}
		InputStream inputStream = new FileInputStream(file);
		unZipFromInstream(fileDir, isReWrite, inputStream);
	}
	
	

	// 获取zip文件的file entry读取出来，并存成文件
	// 判断如果文件已经存在且不覆盖，则跳过
	// isReWrite决定是否要覆盖原文件
	private void unZipFromInstream(String fileDir, boolean isReWrite,
								   InputStream inputStream) throws IOException {
		// Reads entries one at a time from the stream and writes each one under fileDir.
		ZipInputStream zipInputStream = new ZipInputStream(inputStream);
		try {
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			// One 1 MiB buffer is reused for every entry.
			byte[] buffer = new byte[1024 * 1024];
			// The trailing separator keeps a sibling folder from passing the prefix test: with a
			// root of /a/backup/, an entry that resolves to /a/backup2/x does not match.
			String rootPath = new File(fileDir).getCanonicalPath() + File.separator;
			while (zipEntry != null) {
				// skip entries that would land outside the output directory
				File target = new File(fileDir + File.separator + zipEntry.getName());
				// An entry such as "../x" resolves outside rootPath and is skipped, not written.
				if (!target.getCanonicalPath().startsWith(rootPath)) {
					Log.e("ResourceManager", "skip entry " + zipEntry.getName());
					zipEntry = zipInputStream.getNextEntry();
					continue;
				}
				// if it's directory, we create it
				if (zipEntry.isDirectory()) {
					File dir = new File(fileDir + File.separator + zipEntry.getName());
					// When isReWrite is false, an existing directory is left untouched.
					if (isReWrite || !dir.exists()) {
						dir.mkdir();
						UtilsLog.e("ResourceManager", "create dir " + zipEntry.getName());
					}
				} else {
					File myFile = new File(fileDir + File.separator + zipEntry.getName());
					if (!myFile.getParentFile().exists()) {
						myFile.getParentFile().mkdirs();
					}
					// When isReWrite is false, an existing file keeps its content and this entry's
					// bytes are not read.
					if (isReWrite || !myFile.exists()) {
						myFile.createNewFile();
						try (FileOutputStream out = new FileOutputStream(myFile)) {
							int temp = 0;
							// The read stops at the end of the current entry, so each output file
							// gets only that entry's bytes.
							while ((temp = zipInputStream.read(buffer)) > 0) {
								out.write(buffer, 0, temp);
							}
						}
						UtilsLog.e("ResourceManager", "create file " + zipEntry.getName());
					}
					
				}
				zipEntry = zipInputStream.getNextEntry();

			}
		} finally { // the zip and its stream are closed on the error path too
			zipInputStream.close();
		}
	}
}
