/*
 * Holds the display state of one upload list row. That state covers flags for an active transfer
 * and for server sync, the task's identifiers, file type and state codes, and two byte counts.
 * getProgress derives a whole percentage from those counts, and it is the only method that
 * computes anything.
 */
package com.valvivo.kindergaten.upload.bean;

/**
 * 上传列表的一行：进度由已上传大小和文件大小算出
 */
public class UpTaskInfo {
	private boolean isOnDownloading;
	private boolean synchronizationServer;
	private String taskID;
	private String fileName;
	private String filePath;
	private String bucket;
	private int fileType;
	private int state;
	private long fileSize = 0;
	private long downFileSize = 0;

	public boolean isOnDownloading() {
		return isOnDownloading;
	}

	public void setOnDownloading(boolean isOnDownloading) {
		this.isOnDownloading = isOnDownloading;
	}

	public boolean isSynchronizationServer() {
		return synchronizationServer;
	}

	public void setSynchronizationServer(boolean synchronizationServer) {
		this.synchronizationServer = synchronizationServer;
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

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getBucket() {
		return bucket;
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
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
		// The math is done in long before the cast and truncates. For example, 3,000 of 8,000
		// bytes gives 300,000 / 8,000 = 37. A zero fileSize gives 0 rather than dividing by zero.
		// The result stays within 0 to 100 only while downFileSize lies between 0 and fileSize.
		return fileSize == 0 ? 0 : (int) (downFileSize * 100 / fileSize);
	}
}
