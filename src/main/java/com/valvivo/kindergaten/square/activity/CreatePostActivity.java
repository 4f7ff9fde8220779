package com.valvivo.kindergaten.square.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;

/**
 * 发帖：extra file_type（3 视频）、media_url
 */
public class CreatePostActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple);
		((TextView) findViewById(R.id.header_title)).setText("发帖");
		((TextView) findViewById(R.id.tv_content)).setText(getIntent().getStringExtra("media_url"));
	}
}
