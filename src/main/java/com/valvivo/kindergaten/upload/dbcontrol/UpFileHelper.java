/*
 * Keeps static storage paths under the external storage directory's yey folder, built from a user
 * id that defaults to timetree; the video and videodir paths are put together once when the class
 * loads.
 */
package com.valvivo.kindergaten.upload.dbcontrol;

import android.os.Environment;

/**
 * 后台上传服务类帮助类
 */
public class UpFileHelper {

	/**
	 * 用户id
	 */
	private static String userID = "timetree";
	
	/**
	 * 基础文件存放地址
	 */
	private static String baseFilePath = Environment.getExternalStorageDirectory().toString()+"/yey";
	/**
	 * 下载文件存放的地址
	 */
	private static String dowloadFilePath = baseFilePath + "/" + userID + "/video";
	/**
	 * 下载时临时文件存放的地址
	 */
	private static String tempDirPath = baseFilePath + "/" + userID + "/videodir";
	
	/**
	 * 非法字符
	 */
	private static String[] wrongChars = {"/","\\","*","?","<",">","\"","|"};
	

	public static String getTempDirPath() {
		return tempDirPath;
	}
	
	
	/**
	 * Rebuilds both derived paths, which would otherwise keep the old user id; for example, "u1"
	 * gives the base path plus "/u1/videodir".
	 */
	public static void setUserID(String userID) {
		UpFileHelper.userID = userID;
		UpFileHelper.dowloadFilePath = UpFileHelper.baseFilePath + "/" + UpFileHelper.userID + "/video";
		UpFileHelper.tempDirPath = UpFileHelper.baseFilePath + "/" + UpFileHelper.userID + "/videodir";
	}

}
