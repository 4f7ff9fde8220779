/*
 * Loads images for the app. getImgPathList reads the file path of every image in the device's
 * external MediaStore, and three loaders show remote images in ImageViews. asyncLoadImage uses
 * Universal Image Loader with a placeholder picked by type. The other two use Glide: one resizes
 * the view to the image's aspect ratio using ScreenSizeHolder's width, and the other rounds the
 * corners.
 */
package com.valvivo.kindergaten.util;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.widget.GlideRoundTransform;

import java.util.ArrayList;
import java.util.List;

public class ImageUtil {

    public static List<String> getImgPathList() {
        ArrayList<String> listImg = new ArrayList<String>();

        // The projection asks for _ID and DATA, so index 1 below is the DATA column, which holds
        // each image's file path.
        Cursor cursor = AppContext.getInstance().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA }, null, null, null);
        // A null cursor gives an empty list rather than null, so callers can iterate without a
        // check.
        if (cursor == null) {
            return listImg;
        }
        while (cursor.moveToNext()) {
            listImg.add(cursor.getString(1));
        }
        cursor.close();
        return listImg;
    }

    public static void asyncLoadImage(String url, ImageView imageView, int type) {
        // Types not matched below, such as 1, keep this general default image; type 2 sets the
        // same image explicitly.
        int defaultImage = R.drawable.common_background_image_default;
        switch (type) {
        case -1:
            defaultImage = R.drawable.ic_launcher;
            break;
        case 0:
            defaultImage = R.drawable.defaulticon;
            UtilsLog.i("ImageUtil", "确认为头像");
            break;
        case 2:
            defaultImage = R.drawable.common_background_image_default;
            break;
        case 3:
            defaultImage = R.drawable.square_background_video_bad;
            break;
        }

        // One drawable serves for an empty URI, while loading and on failure; results are cached
        // in memory and on disk, decoded as RGB_565 and scaled exactly to the view.
        ImageLoader.getInstance().displayImage(url, imageView,
                new DisplayImageOptions.Builder().showImageForEmptyUri(defaultImage).showImageOnLoading(defaultImage).showImageOnFail(defaultImage)
                        .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).build());
        
        
    }
    
    
    /**
     * 按宽图片适应
     * @param ratio 占屏幕总宽度的比例，小数
     * @param parentContainer 父容器，如果取不到需要传空
     */
    public static void asyncLoadFitImageByWidth(final String url, final ImageView imageView, final double ratio, final View parentContainer) {
        UtilsLog.i("ImageUtil", "asyncLoadFitImage, url : "+url);
        // Glide loads with fitCenter, and on success the listener takes over display so that it
        // can set the view's layout size first.
        Glide.with(AppContext.getInstance()).load(url).fitCenter().listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                UtilsLog.i("ImageUtil", "asyncLoadFitImage onException : "+e.getMessage() + e.getCause());
                // Returning false lets Glide carry on with its normal failure handling for the
                // target after the log line.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // The width comes from the screen width, which stays 0 until
                // ScreenSizeHolder.setScreenSize is called; the height keeps the image's aspect
                // ratio. E.g. ratio 0.5 on a 1080 screen gives 540, and an image 400 wide by 300
                // high gives 540*300/400 = 405.
                int width = (int) (ratio * ScreenSizeHolder.screenWidth);
                int h = resource.getIntrinsicHeight();
                int w = resource.getIntrinsicWidth();
                UtilsLog.i("ImageUtil", "("+h+","+w+")");
                imageView.getLayoutParams().width = width;
                imageView.getLayoutParams().height = (int) (width * h*1.0/w);
                UtilsLog.i("ImageUtil", "总屏幕宽度："+ScreenSizeHolder.screenWidth+", width : "+width+", height:" + (int) (width * h*1.0/w));
                imageView.setImageDrawable(resource);
                // When a parent is given, it gets the same height so it wraps the resized image
                // exactly.
                if(parentContainer != null)
                    parentContainer.getLayoutParams().height = (int) (width * h*1.0/w);
                UtilsLog.i("ImageUtil", "setImageDrawable resource");
                // Returning true tells Glide the resource was handled, so Glide does not set the
                // drawable into the target itself.
                return true;
            }
        }).into(imageView);
    }
    
    
    public static void asyncLoadRoundImage(String url, final ImageView imageView, int corner) {
    	// Uses the application context, so the request is not bound to an activity lifecycle; the
    	// default background shows while loading and on error, and the rounded result cross-fades
    	// in.
    	RequestManager glideRequest = Glide.with(AppContext.getInstance());
		glideRequest.load(url)
				.transform(new BitmapTransformation[]{new GlideRoundTransform(AppContext.getInstance(),corner)})
				.placeholder(R.drawable.common_background_image_default)
				.crossFade()
				.error(R.drawable.common_background_image_default).into(imageView);
    }
}
