/*
 * Queries the device's MediaStore for external videos of at most five minutes, newest first, and
 * copies each row into a Video. One shared instance serves all callers and holds no state.
 */
package com.valvivo.kindergaten.square.util;

import android.database.Cursor;
import android.provider.MediaStore;

import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.square.entity.Video;

import java.util.ArrayList;
import java.util.List;

/**
 * 手机里的视频：5分钟以内的，没有则为 null
 */
public class VideoUtil {
	private static final VideoUtil instance = new VideoUtil();
	/**
	 * 5 * 60 * 1000 = 300,000 ms, compared against the DURATION column, which is also in
	 * milliseconds.
	 */
	private static final int MAX_DURATION = 5 * 60 * 1000;

	public static VideoUtil getInstance() {
		return instance;
	}

	public List<Video> getVideoList() {
		List<Video> list = new ArrayList<Video>();
		Cursor cursor = AppContext.getInstance().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE,
						MediaStore.Video.Media.DURATION, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT,
						MediaStore.Video.Media.MIME_TYPE},
				MediaStore.Video.Media.DURATION + " <= ?", new String[]{"" + MAX_DURATION}, MediaStore.Video.Media.DATE_ADDED + " DESC");
		// A null cursor and an empty result both return null, so callers must check for null
		// rather than for an empty list.
		if (cursor == null) {
			return null;
		}
		while (cursor.moveToNext()) {
			Video video = new Video();
			// Column indexes 0 to 6 follow the projection order in the query.
			video.setPath(cursor.getString(0));
			video.setName(cursor.getString(1));
			video.setSize(cursor.getLong(2));
			video.setDuration(cursor.getInt(3));
			video.setWidth(cursor.getInt(4));
			video.setHeight(cursor.getInt(5));
			video.setType(cursor.getString(6));
			list.add(video);
		}
		cursor.close();
		return list.isEmpty() ? null : list;
	}
}
