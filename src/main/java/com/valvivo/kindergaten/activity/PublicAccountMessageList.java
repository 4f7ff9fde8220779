/*
 * Placeholder that only sets the header from the intent_title extra; fromId is not read, so no
 * messages are loaded.
 */
package com.valvivo.kindergaten.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;

/**
 * 公众号消息：extra fromId、intent_title
 */
public class PublicAccountMessageList extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple);
		((TextView) findViewById(R.id.header_title)).setText(getIntent().getStringExtra("intent_title"));
	}
}
