/*
 * Shows the simple layout and sets the header title from the "nick" intent extra.
 */
package com.valvivo.kindergaten.easechat.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;

/**
 * 聊天：extra userId、nick、toChatAvatar、chatType
 */
public class ChatActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple);
		((TextView) findViewById(R.id.header_title)).setText(getIntent().getStringExtra("nick"));
	}
}
