/*
 * Reads a recording's video path and its thumbnail paths from the extras of the result Intent. A
 * missing extra yields null.
 */
package com.valvivo.kindergaten.bean;

import android.content.Intent;

/**
 * 录制结果：视频路径和缩略图路径
 */
public class RecordResult {
	private final Intent data;

	public RecordResult(Intent data) {
		this.data = data;
	}

	public String getPath() {
		return data.getStringExtra("path");
	}

	public String[] getThumbnail() {
		return data.getStringArrayExtra("thumbnail");
	}
}
