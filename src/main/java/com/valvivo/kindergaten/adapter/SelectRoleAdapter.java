/*
 * Lists role names with a checkbox each but allows at most one checked role, kept in
 * AppConstants.checkRoleNmaeList with its id at the same index in checkRoleidList. The constructor
 * seeds that selection from roleChecks. The checkbox listener set in getView replaces the
 * selection when another role is checked and empties it when the checked role is unchecked.
 * setCheck turns a row click into a checkbox toggle that goes through the same listener.
 */
package com.valvivo.kindergaten.adapter;

import android.content.Context;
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

public class SelectRoleAdapter extends BaseAdapter {
	private static final String TAG = "SelectRoleAdapter";
	private Context context;
	private LayoutInflater mInflater;
	ArrayList<String> numelist = new ArrayList<String>();
	ArrayList<String> cidlist = new ArrayList<String>();
	private AccountInfo accountInfo = AppServer.getInstance().getAccountInfo();
	private String roleChecks;
	public SelectRoleAdapter(Context context, ArrayList<String> numelist,ArrayList<String> cidlist, String roleChecks){
		this.context = context;
		this.numelist = numelist;
		this.cidlist = cidlist;
		this.roleChecks = roleChecks;
		mInflater = LayoutInflater.from(context);
		// Every new adapter starts with only the role named in roleChecks selected.
		AppConstants.checkRoleNmaeList.clear();
		AppConstants.checkRoleidList.clear();
		// indexOf finds the first matching name, and the id is taken from the same index. With
		// names ["A","B"], ids ["3","7"] and roleChecks "B", index 1 stores "7". A roleChecks
		// value not in the list leaves nothing selected.
		if (numelist.contains(roleChecks)) {
			AppConstants.checkRoleNmaeList.add(roleChecks);
			AppConstants.checkRoleidList.add(cidlist.get(numelist.indexOf(roleChecks)));
		}
	}
	/**
	 * 更新角色名称和角色id列表
	 *
	 * @param numelist
	 * @param cidlist
	 */
	public void setList(ArrayList<String> numelist,ArrayList<String> cidlist){
		// The selection lists are untouched, so a selected role missing from the new list stays
		// selected but shows on no row.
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
		final String cid =cidlist.get(position);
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
		holder.cb_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isselect) {
				if(isselect){
					if(AppConstants.checkRoleNmaeList!=null){
						// 单选：只保留当前选中的角色
						if( !AppConstants.checkRoleNmaeList.contains(cname) ){
							Log.e(TAG, "onCheckedChanged add:"+cname);
							AppConstants.checkRoleNmaeList.clear();
							AppConstants.checkRoleidList.clear();
							AppConstants.checkRoleNmaeList.add(cname);
							AppConstants.checkRoleidList.add(cid);
							// The redraw calls setChecked(false) on the previously checked row;
							// its listener finds that name gone and changes nothing.
							notifyDataSetChanged();
						}	
					}
				}else{
					if(AppConstants.checkRoleNmaeList!=null){
						// Because at most one role is held, unchecking it leaves both lists empty
						// and no role selected.
						if( AppConstants.checkRoleNmaeList.contains(cname)){
							Log.e(TAG, "onCheckedChanged remove:"+cname);
							AppConstants.checkRoleNmaeList.remove(cname);
							AppConstants.checkRoleidList.remove(cid);
						}	
					}
				}
				
			}
		});
		
		// Runs after the listener is attached, so the call passes through it, where the contains
		// checks turn a matching state into a no-op.
		if(AppConstants.checkRoleNmaeList.contains(cname)){
			Log.e(TAG, "getView setChecked true");
			holder.cb_select.setChecked(true);
		}else{
			Log.e(TAG, "getView setChecked false");
			holder.cb_select.setChecked(false);
		}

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
		CheckBox cb_select = (CheckBox)view.findViewById(R.id.cb_select);
		if (cb_select.isChecked()) {  
			Log.e(TAG, "setChecked false");
			cb_select.setChecked(false);  
		}else {  
			Log.e(TAG, "setChecked true");
			cb_select.setChecked(true);
		}  
	}
}
