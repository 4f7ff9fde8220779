/*
 * Shows the address from the media_url extra and a 发布 button in the header. Pressing it sets
 * AppContext.uploadFrom to post, hands file_type and the address to UploadPostService as filetype
 * and file_url, and closes the screen. When the shared Qiniu token AppContext.QN_TOKEN is empty,
 * it first asks AppServer for one, stores it, and only then posts. A failed request shows the
 * server message, or a default toast, and keeps the screen open.
 */
package com.valvivo.kindergaten.square.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.net.OnAppRequestListener;
import com.valvivo.kindergaten.square.service.UploadPostService;

/**
 * 发帖：extra file_type（3 视频）、media_url；发布交给 UploadPostService 上传
 */
public class CreatePostActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple);
		final String mediaUrl = getIntent().getStringExtra("media_url");
		// file_type defaults to 3, the video type, when the extra is absent.
		final int fileType = getIntent().getIntExtra("file_type", 3);
		((TextView) findViewById(R.id.header_title)).setText("发帖");
		((TextView) findViewById(R.id.tv_content)).setText(mediaUrl);
		TextView publish = (TextView) findViewById(R.id.right_tv);
		publish.setText("发布");
		publish.setVisibility(View.VISIBLE);
		publish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppContext.uploadFrom = "post";
				if (!TextUtils.isEmpty(AppContext.QN_TOKEN)) {
					post(fileType, mediaUrl);
					return;
				}
				// 七牛token为空时先获取，拿到后再发布
				AppServer.getInstance().getQINIUToken(new OnAppRequestListener() {
					@Override
					public void onAppRequest(int code, String message, Object result) {
						// The result is cast to String, so a success must carry the token as a
						// string, and an empty token counts as failure.
						if (code == 0 && !TextUtils.isEmpty((String) result)) {
							AppContext.QN_TOKEN = (String) result;
							post(fileType, mediaUrl);
						} else {
							showToast(TextUtils.isEmpty(message) ? "发布失败，请重试" : message);
						}
					}
				});
			}
		});
	}

	private void post(int fileType, String mediaUrl) {
		startService(new Intent(CreatePostActivity.this, UploadPostService.class)
				.putExtra("filetype", fileType).putExtra("file_url", mediaUrl));
		// finish runs right after startService, so the upload carries on in the service while this
		// screen closes.
		finish();
	}
}
