/*
 * Lists class names with a checkbox each and records the checked ones in two shared lists in
 * AppConstants: checkClassList for names and checkCidList for the matching ids. The constructor
 * resets both lists and preselects from cnameChecks; after that, the checkbox listener set in
 * getView is what changes them in this adapter. setCheck lets a row click toggle the checkbox,
 * which fires that listener. Names and ids are read by the same position, so the two lists must
 * have equal length and matching order.
 */
package com.valvivo.kindergaten.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.util.AppConstants;

import java.util.ArrayList;

public class SelectClassAdapter extends BaseAdapter {
	private static final String TAG = "SelectClassAdapter";
	private Context context;
	private LayoutInflater mInflater;
	ArrayList<String> numelist = new ArrayList<String>();
	ArrayList<String> cidlist = new ArrayList<String>();
	private AccountInfo accountInfo = AppServer.getInstance().getAccountInfo();
	private String cnameChecks;
	/**
	 * numelist and cidlist are parallel: entry i of each belongs to the same class. cnameChecks
	 * holds the names that start out checked; they fill the global lists once, here.
	 */
	public SelectClassAdapter(Context context, ArrayList<String> numelist, ArrayList<String> cidlist, String cnameChecks){
		this.context = context;
		this.numelist = numelist;
		this.cidlist = cidlist;
		this.cnameChecks = cnameChecks;
		mInflater = LayoutInflater.from(context);
		AppConstants.checkClassList.clear();
		AppConstants.checkCidList.clear();
		for (int i = 0; i < numelist.size(); i++) {
			// The test is String.contains, so any name found inside cnameChecks matches. With
			// cnameChecks "Sun,Moon", the class "Moon" at index 2 is added together with cidlist
			// entry 2.
			if (!TextUtils.isEmpty(cnameChecks) && cnameChecks.contains(numelist.get(i))) {
				AppConstants.checkClassList.add(numelist.get(i));
				AppConstants.checkCidList.add(cidlist.get(i));
			}
		}
	}
	/**
	 * 更新班级名称和班级id列表
	 *
	 * @param numelist
	 * @param cidlist
	 */
	public void setList(ArrayList<String> numelist,ArrayList<String> cidlist){
		// Only the references change and the shared checked lists stay as they are, so names still
		// present keep their checks on redraw.
		this.numelist = numelist;
		this.cidlist = cidlist;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return numelist.size();
	}
	@Override
	public Object getItem(int position) {
		return numelist.get(position);
	}

	@Override
	public long getItemId(int position) {
           return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder holder;
		final String cname = numelist.get(position);
		final String cid = cidlist.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_select_class, null);
			holder = new ViewHolder();
			holder.tv_cname = (TextView)convertView.findViewById(R.id.tv_cname);
			holder.cb_select = (CheckBox)convertView.findViewById(R.id.cb_select);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tv_cname.setText(cname);
		// The listener is attached before the setChecked call below, which restores the state
		// from the global lists and so leaves them as they are. Replacing it on every bind ties a
		// recycled checkbox to this row's cname and cid.
		holder.cb_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean issselect) {
				if(issselect){
					// The contains check keeps each checked class in the lists only once, even
					// when the box is set true repeatedly.
					if(AppConstants.checkClassList!=null){
						if(!AppConstants.checkClassList.contains(cname)){
							Log.e(TAG, "onCheckedChanged add:"+cname);
							AppConstants.checkClassList.add(cname);
							AppConstants.checkCidList.add(cid);
						}	
					}
				}else{
					if(AppConstants.checkClassList!=null){
						if(AppConstants.checkClassList.contains(cname)){
							Log.e(TAG, "onCheckedChanged remove:"+cname);
							// Both removals are by value and take the first equal entry. This
							// keeps names and ids paired as long as each is unique.
							AppConstants.checkClassList.remove(cname);
							AppConstants.checkCidList.remove(cid);
						}	
					}
				}
				
			}
		});
		
		holder.cb_select.setChecked(AppConstants.checkClassList.contains(cname));

	
		
		return convertView;
	}

	class ViewHolder{
		TextView tv_cname;
		CheckBox cb_select;
	}
	/**
	 * 设置点击对号
	 *
	 * @param postion
	 * @param view
	 */
	public void setCheck(int postion,View view){
		// Flips the checkbox in the tapped row. setChecked then runs the listener that getView
		// bound for that row's class, which updates the shared lists.
		CheckBox cb_select = (CheckBox)view.findViewById(R.id.cb_select);
		    if (cb_select.isChecked()) {  
		        cb_select.setChecked(false);  	
		        Log.e(TAG, "setChecked false");
		    }else {  
		        cb_select.setChecked(true);
			     Log.e(TAG, "setChecked true");
		    }  
	}
}
