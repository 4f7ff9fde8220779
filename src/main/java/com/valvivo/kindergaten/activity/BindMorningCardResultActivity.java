/*
 * Shows the card number from the cardno extra with a back button, and sets RESULT_OK at once so
 * the caller gets it however the screen is left.
 */
package com.valvivo.kindergaten.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;

/**
 * 绑卡成功：extra cardno；返回 RESULT_OK，绑卡页和卡列表随之关闭、刷新
 */
public class BindMorningCardResultActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple);
		setResult(RESULT_OK);
		((TextView) findViewById(R.id.header_title)).setText("绑卡成功");
		((TextView) findViewById(R.id.tv_content)).setText("晨检卡 " + getIntent().getStringExtra("cardno") + " 已绑定");
		showBackButton();
	}
}
