/*
 * Mirrors one row of the downloadinfo table that DataKeeper reads and writes. userID and taskID
 * together name a task, and DataKeeper matches rows on that pair. downloadSize maps to a column
 * spelled downLoadSize, while the other fields map to columns of the same name.
 */
package com.valvivo.kindergaten.download.bean;

/**
 * 下载任务的数据库记录
 */
public class SQLDownLoadInfo {
	private String userID;
	private String taskID;
	private String url;
	private String filePath;
	private String fileName;
	private long fileSize;
	private long downloadSize;

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getTaskID() {
		return taskID;
	}

	public void setTaskID(String taskID) {
		this.taskID = taskID;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}
}
