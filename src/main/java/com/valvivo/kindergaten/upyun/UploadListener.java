/*
 * Callbacks for one upload: success with its address, failure, and percent progress.
 */
package com.valvivo.kindergaten.upyun;

/**
 * 上传结果
 */
public interface UploadListener {
	void onUploadSuccess(String url);

	void onUploadFailure();

	void onUploadProgress(int percent);
}
