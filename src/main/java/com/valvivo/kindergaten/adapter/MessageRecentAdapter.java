/*
 * List adapter for recent conversations. Each row shows a name resolved through HuanxinController,
 * the last content, the date, the avatar through the shared image loader, and an unread badge. The
 * constructor replaces a null list with an empty one. setList swaps in a different backing list,
 * while addData refills the current one in place.
 */
package com.valvivo.kindergaten.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.bean.MessageRecent;
import com.valvivo.kindergaten.util.HuanxinController;
import com.valvivo.kindergaten.util.ImageLoadOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页最近消息
 */
public class MessageRecentAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private List<MessageRecent> list;

	public MessageRecentAdapter(Context context, List<MessageRecent> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list == null ? new ArrayList<MessageRecent>() : list;
	}

	public List<MessageRecent> getList() {
		return list;
	}

	public void setList(List<MessageRecent> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	/** 换成数据库里的最新列表 */
	public void addData(List<MessageRecent> data) {
		// The same list object is cleared and refilled, so a caller that got it from getList keeps
		// seeing current data; a null argument throws only after the list has already been
		// cleared.
		list.clear();
		list.addAll(data);
		notifyDataSetChanged();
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
		// The row position serves as the id because the items carry no id used here.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows come back still holding the previous item's values, so every field below
		// is set on each call to overwrite them.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_message_recent, parent, false);
		}
		MessageRecent recent = list.get(position);
		((TextView) convertView.findViewById(R.id.tv_recent_name)).setText(HuanxinController.getRelationNameByRecent(recent));
		((TextView) convertView.findViewById(R.id.tv_recent_msg)).setText(recent.getContent());
		((TextView) convertView.findViewById(R.id.tv_recent_time)).setText(recent.getDate());
		TextView num = (TextView) convertView.findViewById(R.id.tv_message_num);
		num.setText(String.valueOf(recent.getNewcount()));
		// Example: newcount 3 shows a badge reading 3, while 0 or any negative count hides the
		// badge.
		num.setVisibility(recent.getNewcount() > 0 ? View.VISIBLE : View.GONE);
		ImageLoader.getInstance().displayImage(recent.getAvatar(), (ImageView) convertView.findViewById(R.id.iv_recent_avatar),
				ImageLoadOptions.getHomeListOptions());
		return convertView;
	}
}
