package com.valvivo.kindergaten.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.valvivo.kindergaten.R;

/**
 * Universal Image Loader 显示配置
 */
public class ImageLoadOptions {

	public static DisplayImageOptions getHomeListOptions() {
		return new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.common_defalut_photo_loading)
				.showImageOnFail(R.drawable.common_defalut_photo_loading).cacheInMemory(true).cacheOnDisk(true).build();
	}
}
