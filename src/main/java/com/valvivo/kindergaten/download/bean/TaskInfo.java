/*
 * Holds what one download-list row shows: the task id, the file name, whether the task is
 * downloading, and the total and downloaded sizes, both starting at 0.
 */
package com.valvivo.kindergaten.download.bean;

/**
 * 下载列表的一行：进度由已下载大小和文件大小算出
 */
public class TaskInfo {
	private boolean isOnDownloading;
	private String taskID;
	private String fileName;
	private long fileSize = 0;
	private long downFileSize = 0;

	public boolean isOnDownloading() {
		return isOnDownloading;
	}

	public void setOnDownloading(boolean isOnDownloading) {
		this.isOnDownloading = isOnDownloading;
	}

	public String getTaskID() {
		return taskID;
	}

	public void setTaskID(String taskID) {
		this.taskID = taskID;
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

	public long getDownFileSize() {
		return downFileSize;
	}

	public void setDownFileSize(long downFileSize) {
		this.downFileSize = downFileSize;
	}

	/** 百分比，0 到 100 */
	public int getProgress() {
		// Multiplies before dividing so integer division keeps the percent: 50 of 200 gives
		// 50*100/200 = 25. A zero fileSize returns 0 instead of dividing by zero.
		return fileSize == 0 ? 0 : (int) (downFileSize * 100 / fileSize);
	}
}
