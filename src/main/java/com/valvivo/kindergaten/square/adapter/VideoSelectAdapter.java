/*
 * Lists Video items for selection, one row each with the file name and the duration as minutes and
 * seconds. The adapter keeps the list it was given rather than a copy.
 */
package com.valvivo.kindergaten.square.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.square.entity.Video;

import java.util.List;
import java.util.Locale;

/**
 * 选择本地视频：名称和时长
 */
public class VideoSelectAdapter extends BaseAdapter {
	private final List<Video> list;
	private final LayoutInflater inflater;

	public VideoSelectAdapter(List<Video> list, Context context) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id follows the row position, not the video, when the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, and only their two texts are overwritten.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_video_select, parent, false);
		}
		Video video = list.get(position);
		// Duration is in milliseconds, and integer division drops the remainder. For example,
		// 125,900 ms gives 125 s, shown as 02:05. Minutes are not capped, so 3,725 s shows as
		// 62:05.
		int seconds = video.getDuration() / 1000;
		((TextView) convertView.findViewById(R.id.tv_video_name)).setText(video.getName());
		((TextView) convertView.findViewById(R.id.tv_video_duration)).setText(
				String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60));
		return convertView;
	}
}
