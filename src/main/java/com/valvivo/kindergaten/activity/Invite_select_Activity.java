/*
 * Placeholder screen with a fixed header title; it does not read the intent_action extra, so both
 * values show the same page.
 */
package com.valvivo.kindergaten.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;

/**
 * 邀请家人或老师：extra intent_action 为 10 或 11
 */
public class Invite_select_Activity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple);
		((TextView) findViewById(R.id.header_title)).setText("邀请");
	}
}
