/*
 * Adapter that shows, for each class, its name and the counts of children who have and have not
 * left, read from LeaveSchoolClassBean. It starts with an empty list, so it can be attached before
 * any data arrives. setmList replaces the list and redraws.
 */
package com.valvivo.kindergaten.adapter.leaveschool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvivo.kindergaten.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 各班离园人数
 */
public class LeaveSchoolClassAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private List<LeaveSchoolClassBean> mList = new ArrayList<LeaveSchoolClassBean>();

	public LeaveSchoolClassAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setmList(List<LeaveSchoolClassBean> list) {
		mList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_leave_school_class, parent, false);
		}
		LeaveSchoolClassBean bean = mList.get(position);
		((TextView) convertView.findViewById(R.id.tv_class_name)).setText(bean.getCname());
		((TextView) convertView.findViewById(R.id.tv_left_count)).setText("已离园 " + bean.getHasLeavedCount());
		((TextView) convertView.findViewById(R.id.tv_not_left_count)).setText("未离园 " + bean.getNoLeavedCount());
		return convertView;
	}
}
