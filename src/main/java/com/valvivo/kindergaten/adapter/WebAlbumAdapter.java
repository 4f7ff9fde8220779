/*
 * Adapter for album rows that show a name and a cover. When built editable, each row's edit label
 * is visible, and a tap passes the row position and album to the listener given to
 * setOnClickListener. The editable flag is fixed at construction, while setList can replace the
 * albums at any time.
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
import com.valvivo.kindergaten.bean.WebAlbum;
import com.valvivo.kindergaten.util.ImageLoadOptions;

import java.util.List;

/**
 * 网络相册列表：editable 时每行有“编辑”，交给 onClickListener
 */
public class WebAlbumAdapter extends BaseAdapter {

	/**
	 * Called when a row's edit label is tapped, with that row's position and album.
	 */
	public interface onClickListener {
		void deleteVideo(int position, WebAlbum webPhoto);
	}

	private final LayoutInflater inflater;
	private List<WebAlbum> list;
	private final boolean editable;
	private onClickListener listener;

	public WebAlbumAdapter(Context context, List<WebAlbum> list, boolean editable) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.editable = editable;
	}

	public void setOnClickListener(onClickListener listener) {
		this.listener = listener;
	}

	public void setList(List<WebAlbum> list) {
		this.list = list;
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_web_album, parent, false);
		}
		final WebAlbum album = list.get(position);
		((TextView) convertView.findViewById(R.id.tv_album_name)).setText(album.getAlbumName());
		ImageLoader.getInstance().displayImage(album.getCover(), (ImageView) convertView.findViewById(R.id.iv_album_cover),
				ImageLoadOptions.getHomeListOptions());
		View edit = convertView.findViewById(R.id.tv_album_edit);
		edit.setVisibility(editable ? View.VISIBLE : View.GONE);
		// A new click handler is attached on each bind, so a recycled row reports the album it now
		// shows. The listener is read at tap time, so setting it after binding still works, and
		// taps do nothing while it is null.
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.deleteVideo(position, album);
				}
			}
		});
		return convertView;
	}
}
