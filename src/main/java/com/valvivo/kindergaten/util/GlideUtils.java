/*
 * Helpers for putting images into views. loadcircleImage and loadATSImage send a URL through Glide
 * into an ImageView, showing one drawable while loading and another on failure, and the first also
 * rounds the corners with GlideRoundTransform. readBitMap decodes a raw resource straight into a
 * bitmap. loadcircleImage and readBitMap take the application instance from AppContext, so they
 * need no caller context, while loadATSImage binds the request to the context it is given.
 */
package com.valvivo.kindergaten.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.widget.GlideRoundTransform;

/**
 * Glide 加载图片
 */
public class GlideUtils {

	/** 圆角图片 */
	public static void loadcircleImage(ImageView view, String url, int radius) {
		// The radius is in dp and GlideRoundTransform multiplies it by screen density, so 5 at
		// density 2 gives corners of 10 pixels. With the application context, the request follows
		// the application's lifecycle rather than an activity's.
		Glide.with(AppContext.getInstance()).load(url).transform(new GlideRoundTransform(AppContext.getInstance(), radius))
				.placeholder(R.drawable.common_circle_bg).error(R.drawable.common_defalut_photo_loading).into(view);
	}

	/** 广告封面 */
	public static void loadATSImage(Context context, String url, ImageView view) {
		// Placeholder and error are the same drawable, so a failed load looks the same as one
		// still in progress.
		Glide.with(context).load(url).placeholder(R.drawable.common_background_image_default)
				.error(R.drawable.common_background_image_default).into(view);
	}

	public static Bitmap readBitMap(int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888 and has no alpha, so a
		// 100×100 image takes 20,000 bytes and any transparency is lost.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		// openRawResource throws Resources.NotFoundException for an id it does not know.
		return BitmapFactory.decodeStream(AppContext.getInstance().getResources().openRawResource(resId), null, opt);
	}
}
