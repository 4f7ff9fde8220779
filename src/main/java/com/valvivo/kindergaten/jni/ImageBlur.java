/*
 * Blurs an Android Bitmap or a plain int pixel array of width w and height h by a given radius,
 * using native code from a JNI library that is loaded once when the class is initialized.
 */
package com.valvivo.kindergaten.jni;

import android.graphics.Bitmap;

public class ImageBlur {
	static {
		System.loadLibrary("JNI_ImageBlur");
	}

	/**
	 * 对bitmap的图片进行虚化处理
	 * @param bitmap
	 * @param radius
	 */
	public static native void blurBitMap(Bitmap bitmap, int radius);

	public static native void blurIntArray(int colors[], int w, int h,
										   int radius);
}
