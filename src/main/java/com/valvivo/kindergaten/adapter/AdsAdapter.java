/*
 * Feeds an array of ad items to a list view. Each row's views are looked up once and cached in a
 * holder stored as the view's tag, so a recycled row reuses it. For each ad the row gets a
 * background color picked from its bgcolor, its title, and a cover image loaded through
 * GlideUtils. setList swaps the array and redraws.
 */
package com.valvivo.kindergaten.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.bean.Ads;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.util.GlideUtils;
import com.valvivo.kindergaten.widget.percent.PercentRelativeLayout;

public class AdsAdapter extends BaseAdapter {
	private static final String TAG = "AdsAdapter";
	private LayoutInflater mInflater;
	private Context context;
	private Ads[] list;
	private AccountInfo accountInfo = AppServer.getInstance().getAccountInfo();

	public AdsAdapter(Context context, Ads[] list) {
		this.context = context;
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
	}

	/**
	 * The new array must not be null, because getCount reads its length; notifyDataSetChanged
	 * makes the list view call getCount and getView again.
	 */
	public void setList(Ads[] list) {
		this.list = list;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.length;
	}

	@Override
	public Object getItem(int position) {
		// The list view passes positions from 0 to getCount() - 1, so the array index stays in
		// range.
		return list[position];
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so a given ad's id changes when setList reorders the
		// array.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Ads ads = list[position];
		ViewHolder holder;

		// A null convertView means no recycled row is available, so the layout is inflated and its
		// views are cached once; otherwise the cached holder is read back from the tag.
		if (convertView == null) {

			convertView = mInflater.inflate(
					R.layout.item_public_ads, null);

			holder = new ViewHolder();

			holder.rl_bg_ads = (PercentRelativeLayout) convertView
					.findViewById(R.id.rl_bg_ads);

			holder.tv_ads_title = (TextView) convertView
					.findViewById(R.id.tv_ads_title);

			holder.iv_ads_icon = (ImageView) convertView
					.findViewById(R.id.iv_ads_icon);

			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		// A null entry leaves the row showing whatever the recycled view last held.
		if (ads != null) {

			// Only bgcolor values 1 to 6 map to a color resource; any other has none.
			switch (ads.getBgcolor()) {
			case 1:
				holder.rl_bg_ads.setBackgroundResource(R.color.ads_bg_color1);
				break;
			case 2:
				holder.rl_bg_ads.setBackgroundResource(R.color.ads_bg_color2);
				break;
			case 3:
				holder.rl_bg_ads.setBackgroundResource(R.color.ads_bg_color3);
				break;
			case 4:
				holder.rl_bg_ads.setBackgroundResource(R.color.ads_bg_color4);
				break;
			case 5:
				holder.rl_bg_ads.setBackgroundResource(R.color.ads_bg_color5);
				break;
			case 6:
				holder.rl_bg_ads.setBackgroundResource(R.color.ads_bg_color6);
				break;
			default:
				// Resource 0 removes the background, so a recycled row that last showed bgcolor 3
				// does not keep that color when this ad has, for example, bgcolor 0 or 7.
				holder.rl_bg_ads.setBackgroundResource(0);
				break;

			}
			holder.tv_ads_title.setText(ads.getTitle());
			GlideUtils.loadATSImage(context, ads.getCover(),holder.iv_ads_icon);
		}
		return convertView;
	}
	

	/**
	 * Caches the row's views so getView skips findViewById on recycled rows.
	 */
	class ViewHolder {
		ImageView iv_ads_icon;
		TextView tv_ads_title;
		PercentRelativeLayout rl_bg_ads;
	}

}
