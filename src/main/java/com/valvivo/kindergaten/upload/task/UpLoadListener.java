package com.valvivo.kindergaten.upload.task;

import com.valvivo.kindergaten.upload.bean.SQLUpLoadInfo;

/**
 * 上传监听器
 */

public interface UpLoadListener {

	/**
	 * 开始上传
	 * @param uploadInfo
	 */
	public void onStart(SQLUpLoadInfo uploadInfo);
	
	/**
	 * 停止上传
	 * @param uploadInfo
	 * @param isDelete 是否删除
	 */
	public void onStop(SQLUpLoadInfo uploadInfo,boolean isDelete);
	
	/**
	 * 上传成功
	 * @param uploadInfo
	 */
	public void onSuccess(SQLUpLoadInfo uploadInfo);
	
	/**
	 * 上传过程中
	 * @param uploadInfo
	 * @param isSaveDB 是否保存到数据库
	 */
	public void onProgress(SQLUpLoadInfo uploadInfo,boolean isSaveDB);
	
	/**
	 * 上传失败
	 * @param uploadInfo
	 */
	public void onError(SQLUpLoadInfo uploadInfo);
}
