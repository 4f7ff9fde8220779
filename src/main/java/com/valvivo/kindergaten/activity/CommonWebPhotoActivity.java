/*
 * Reads a PhotoEvents from the photoevents extra, titles the page with it and asks AppServer for
 * the photos at its api. When the reply arrives, the list gets an ArrayAdapter over the returned
 * photos. The adapter reuses the album row layout with its edit label hidden, and each row shows
 * the photo title and loads its image asynchronously. The list stays empty until the reply, and it
 * stays empty on a failed reply.
 */
package com.valvivo.kindergaten.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.bean.PhotoEvents;
import com.valvivo.kindergaten.bean.WebPhoto;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.net.OnAppRequestListener;
import com.valvivo.kindergaten.util.ImageUtil;

import java.util.List;

/**
 * 相册里的照片：extra photoevents，照片来自它的 api
 */
public class CommonWebPhotoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_left_school);
		PhotoEvents events = getIntent().getParcelableExtra("photoevents");
		((TextView) findViewById(R.id.header_title)).setText(events.getTitle());
		showBackButton();
		final ListView list = (ListView) findViewById(R.id.lv_left_children);
		AppServer.getInstance().getWebPhotos(events.getApi(), new OnAppRequestListener() {
			@Override
			public void onAppRequest(int code, String message, Object obj) {
				// A nonzero code shows the server's message, while code 0 with no object is
				// treated as an empty album.
				if (code != 0 || obj == null) {
					showToast(code == 0 ? "相册里还没有照片" : message);
					return;
				}
				list.setAdapter(new ArrayAdapter<WebPhoto>(CommonWebPhotoActivity.this, R.layout.item_web_album, (List<WebPhoto>) obj) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						if (convertView == null) {
							// getView is overridden, so rows are inflated here and the layout id
							// given to the ArrayAdapter constructor is not used for them.
							convertView = getLayoutInflater().inflate(R.layout.item_web_album, parent, false);
						}
						WebPhoto photo = getItem(position);
						((TextView) convertView.findViewById(R.id.tv_album_name)).setText(photo.getTitle());
						// Hidden because this screen attaches no action to the album row's edit
						// label.
						convertView.findViewById(R.id.tv_album_edit).setVisibility(View.GONE);
						ImageUtil.asyncLoadImage(photo.getFilepath(), (android.widget.ImageView) convertView.findViewById(R.id.iv_album_cover), 2);
						return convertView;
					}
				});
			}
		});
	}
}
