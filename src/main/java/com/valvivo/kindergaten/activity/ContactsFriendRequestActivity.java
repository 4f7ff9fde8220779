/*
 * Placeholder screen that only inflates the simple layout and sets a fixed header title, with no
 * back button and no data.
 */
package com.valvivo.kindergaten.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;

/**
 * 好友请求列表
 */
public class ContactsFriendRequestActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple);
		((TextView) findViewById(R.id.header_title)).setText("好友请求");
	}
}
