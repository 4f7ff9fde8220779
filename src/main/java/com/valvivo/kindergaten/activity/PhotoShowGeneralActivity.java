/*
 * Placeholder photo screen that sets a fixed title and prints the api extra as plain text; the
 * openType and replace extras are not read here.
 */
package com.valvivo.kindergaten.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;

/**
 * 照片：extra openType、api、replace
 */
public class PhotoShowGeneralActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple);
		((TextView) findViewById(R.id.header_title)).setText("照片");
		((TextView) findViewById(R.id.tv_content)).setText(getIntent().getStringExtra("api"));
	}
}
