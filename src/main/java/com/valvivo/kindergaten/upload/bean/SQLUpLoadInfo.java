/*
 * Holds one upload task as stored in the database: its owner, where the file is, how many bytes
 * have gone up, the upload endpoint and storage names, and its state and file type. It has no
 * logic, and every field starts at null or zero until set.
 */
package com.valvivo.kindergaten.upload.bean;

/**
 * 上传任务的数据库记录：state 0 上传中，1 已上传，3 失败，4 同步失败；fileType 1 图片，2 视频
 */
public class SQLUpLoadInfo {
	private String userID;
	private String taskID;
	private String url;
	private String filePath;
	private String fileName;
	private long fileSize;
	private long downloadSize;
	private String uploadApi;
	private String apikey;
	private String bucket;
	private String key;
	/**
	 * A new record starts at 0, which the state codes read as uploading.
	 */
	private int state;
	/**
	 * fileType starts at 0, outside the 1 and 2 codes, until a setter runs.
	 */
	private int fileType;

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

	public String getUploadApi() {
		return uploadApi;
	}

	public void setUploadApi(String uploadApi) {
		this.uploadApi = uploadApi;
	}

	public String getApikey() {
		return apikey;
	}

	public void setApikey(String apikey) {
		this.apikey = apikey;
	}

	public String getBucket() {
		return bucket;
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}
}
