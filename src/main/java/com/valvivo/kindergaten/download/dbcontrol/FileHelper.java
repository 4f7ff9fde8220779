/*
 * Holds the download locations as static state: a finished-file folder and a temp folder, both
 * under a per-user folder of external storage. setUserID rebuilds both paths, so a path string
 * fetched before a user change still points at the old user's folder.
 */
package com.valvivo.kindergaten.download.dbcontrol;

import android.os.Environment;

/**
 * 下载文件的存放位置：按用户分目录，完成的文件名为 "(任务id)文件名"
 */
public class FileHelper {
	/**
	 * 用户id
	 */
	private static String userID = "timetree";
	/**
	 * 基础文件存放地址
	 */
	private static String baseFilePath = Environment.getExternalStorageDirectory().toString() + "/yey";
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
	private static String[] wrongChars = {"/", "\\", "*", "?", "<", ">", "\"", "|"};

	public static String getFileDefaultPath() {
		return dowloadFilePath;
	}

	public static String getTempDirPath() {
		return tempDirPath;
	}

	/**
	 * The derived paths are plain strings built once, so they must be recomputed here or they keep
	 * pointing at the previous user's folder.
	 */
	public static void setUserID(String userID) {
		FileHelper.userID = userID;
		FileHelper.dowloadFilePath = FileHelper.baseFilePath + "/" + FileHelper.userID + "/video";
		FileHelper.tempDirPath = FileHelper.baseFilePath + "/" + FileHelper.userID + "/videodir";
	}

	/** 去掉任务id中不能做文件名的字符 */
	public static String filterIDChars(String id) {
		// Null is returned as null; for example "a/b?c" becomes "abc".
		if (id != null) {
			for (String c : wrongChars) {
				id = id.replace(c, "");
			}
		}
		return id;
	}
}
