/*
 * Builds Universal Image Loader display options for avatars, class photos and home-list images, as
 * a new DisplayImageOptions on each call. The three differ in the drawable shown while loading, on
 * failure and for an empty URI, and in whether images go to the disk cache as well as to memory.
 */
package com.valvivo.kindergaten.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.valvivo.kindergaten.R;

/**
 * Universal Image Loader 显示配置
 */
public class ImageLoadOptions {

	/** 头像 */
	public static DisplayImageOptions getHeadOptions() {
		return new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.defaulticon).showImageOnLoading(R.drawable.defaulticon)
				.showImageOnFail(R.drawable.defaulticon).cacheInMemory(true).cacheOnDisk(true).build();
	}

	/** 班级照片 */
	public static DisplayImageOptions getClassPhotoOptions() {
		// Class photos are cached in memory but nothing of them is written to the disk cache.
		return new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.common_background_image_default)
				.showImageOnLoading(R.drawable.common_background_image_default)
				.showImageOnFail(R.drawable.common_background_image_default).cacheInMemory(true).build();
	}

	public static DisplayImageOptions getHomeListOptions() {
		// No empty-URI drawable is set here, unlike the other two option sets.
		return new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.common_defalut_photo_loading)
				.showImageOnFail(R.drawable.common_defalut_photo_loading).cacheInMemory(true).cacheOnDisk(true).build();
	}
}
