/*
 * Adapter for child rows with a name, class name, avatar and leave-time field. The time is shown
 * only when setType was given exactly fromLeave, and the default empty type hides it.
 * LeftSchoolActivity therefore sets the type before setting the data.
 */
package com.valvivo.kindergaten.adapter.leaveschool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.bean.LeaveSchoolBean;
import com.valvivo.kindergaten.util.ImageLoadOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * 离园的小朋友：type 为 "fromLeave" 时显示离园时间
 */
public class LeaveSchoolDetailAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private List<LeaveSchoolBean> mList = new ArrayList<LeaveSchoolBean>();
	/**
	 * Empty by default, which hides the leave time; the comparison with fromLeave is
	 * case-sensitive.
	 */
	private String type = "";

	public LeaveSchoolDetailAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setmList(List<LeaveSchoolBean> list) {
		mList = list;
		notifyDataSetChanged();
	}

	/**
	 * Does not call notifyDataSetChanged, so set the type before the list is shown or before
	 * calling setmList.
	 */
	public void setType(String type) {
		this.type = type;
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
			convertView = inflater.inflate(R.layout.item_leave_school_child, parent, false);
		}
		LeaveSchoolBean bean = mList.get(position);
		((TextView) convertView.findViewById(R.id.tv_child_name)).setText(bean.getNick());
		((TextView) convertView.findViewById(R.id.tv_child_cname)).setText(bean.getCname());
		TextView time = (TextView) convertView.findViewById(R.id.tv_leave_time);
		// The time text is set even when it will be hidden, so a recycled row never keeps another
		// child's date.
		time.setText(bean.getDate());
		time.setVisibility("fromLeave".equals(type) ? View.VISIBLE : View.GONE);
		ImageLoader.getInstance().displayImage(bean.getAvatar(), (ImageView) convertView.findViewById(R.id.iv_child_avatar),
				ImageLoadOptions.getHeadOptions());
		return convertView;
	}
}
