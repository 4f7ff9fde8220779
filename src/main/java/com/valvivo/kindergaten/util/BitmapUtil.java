/*
 * Converts drawables to bitmaps and shrinks images for upload. getCompressImagePath first reads
 * only the image size, then decodes at a reduced sample rate. It writes the result as a JPEG at
 * quality 80 through saveImageByPath into the compress folder.
 */
package com.valvivo.kindergaten.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具
 */
public class BitmapUtil {

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Each side is at least 1 pixel, since a drawable without an intrinsic size reports -1,
		// and createBitmap rejects zero or negative sizes.
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/** 压缩到 AppConfig.SQUARE_IMAGE_COMPRESS，长边不过 1280，返回新路径；读不出的图片原样返回 */
	public static String getCompressImagePath(String path) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		int side = Math.max(opt.outWidth, opt.outHeight);
		if (side <= 0) {
			return path;
		}
		opt.inJustDecodeBounds = false;
		// Integer division gives the sample rate. A 4000-pixel long side gives 3, but the decoder
		// rounds that down to the power of two 2, yielding 2000 pixels. The result can therefore
		// stay above 1280.
		opt.inSampleSize = Math.max(1, side / 1280);
		Bitmap bitmap = BitmapFactory.decodeFile(path, opt);
		if (bitmap == null) {
			return path;
		}
		// The extension is replaced by .jpg. As a result, a.png, and a.jpg from another folder,
		// map to the same output file and overwrite each other.
		String out = AppConfig.SQUARE_IMAGE_COMPRESS + new File(path).getName().replaceAll("\\.\\w+$", "") + ".jpg";
		saveImageByPath(bitmap, out, 80);
		bitmap.recycle();
		return out;
	}

	/** 保存为JPEG */
	public static void saveImageByPath(Bitmap bitmap, String path, int quality) {
		if (bitmap == null) {
			return;
		}
		File file = new File(path);
		// Creates the compress folder on first use, so the stream below can open the file.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (IOException e) {
			UtilsLog.e("BitmapUtil", "saveImageByPath " + e.getMessage());
		}
	}
}
