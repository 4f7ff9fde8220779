/*
 * Shows the current account's real name as the header; account info must already be loaded, since
 * it is used without a null check.
 */
package com.valvivo.kindergaten.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;

/**
 * 我的资料：当前帐号
 */
public class MeInfoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple);
		((TextView) findViewById(R.id.header_title)).setText(appcontext.getAccountInfo().getRealname());
	}
}
