/*
 * Feeds a list view with one row per Children entry from a search, showing the avatar and real
 * name in the shared contact row layout. setList swaps the held list and triggers a redraw, while
 * getCount and getItem treat a null list as empty. getView inflates a row only when no recycled
 * view is passed in, and otherwise reads the cached ViewHolder back from the view's tag.
 */
package com.valvivo.kindergaten.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.bean.Children;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.util.ImageLoadOptions;
import com.valvivo.kindergaten.widget.CircleImageView;

import java.util.List;

public class SearchChildAdapter extends BaseAdapter {
	private static final String TAG = "SearchChildAdapter";
	private Context context;
	private LayoutInflater mInflater;
	private List<Children> searchList;
	private AccountInfo accountInfo = AppServer.getInstance().getAccountInfo();
	public SearchChildAdapter(Context context,List<Children> searchList){
		this.context = context;
		this.searchList = searchList;
		mInflater = LayoutInflater.from(context);
	}
	/**
	 * Stores the caller's list reference itself, so later changes to that list appear on the next
	 * redraw.
	 */
	public void setList(List<Children> searchList){
		this.searchList = searchList;
		notifyDataSetChanged();
	}
	/**
	 * Logs the size and then returns it; a null list yields 0, so the view shows no rows.
	 */
	@Override
	public int getCount() {
		Log.e(TAG, "getCount: "+(searchList==null?0:searchList.size()));
		return searchList!=null?searchList.size():0;
	}
	@Override
	public Object getItem(int position) {
		return searchList==null?null:searchList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder holder;
		Children items = searchList.get(position);
		// The holder caches the findViewById lookups once per inflated row, and recycled rows get
		// them back through the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_contact_main, null);
			holder = new ViewHolder();
			holder.civ_avatar = (CircleImageView)convertView.findViewById(R.id.contact_puacitemiv);
			holder.tv_username = (TextView)convertView.findViewById(R.id.contact_puacitemnametv);
			holder.tv_job = (TextView)convertView.findViewById(R.id.childrenCount);
			holder.arrowimage = (ImageView) convertView.findViewById(R.id.arrowimage);
			holder.item_longview = convertView.findViewById(R.id.item_longview);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every field is set on each call because a recycled view still shows the previous row's
		// avatar, name and visibility states.
		ImageLoader.getInstance().displayImage(items.getAvatar(), holder.civ_avatar, ImageLoadOptions.getHeadOptions());
		holder.tv_username.setText(items.getRealname());
		holder.arrowimage.setVisibility(View.VISIBLE);
		holder.item_longview.setVisibility(View.GONE);
		return convertView;
	}
	class ViewHolder{
		TextView tv_username;
		TextView tv_job;
		CircleImageView civ_avatar;
		ImageView arrowimage;
		View item_longview;
	}
}
