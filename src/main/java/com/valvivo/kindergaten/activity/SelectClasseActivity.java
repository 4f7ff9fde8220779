/*
 * Shows class names as checkable rows and returns the chosen classes as two joined strings. Names,
 * ids and the already-checked names arrive as Intent extras and go to SelectClassAdapter, which
 * handles each row tap through setCheck. On confirm the activity reads the shared
 * AppConstants.checkClassList and checkCidList, joins each with StringUtils.getListString, returns
 * them as numelistStr and cidlistStr, and clears both lists.
 */
package com.valvivo.kindergaten.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.adapter.SelectClassAdapter;
import com.valvivo.kindergaten.util.AppConstants;
import com.valvivo.kindergaten.util.StringUtils;

import java.util.ArrayList;

public class SelectClasseActivity extends BaseActivity {
	@ViewInject(R.id.left_btn)
	ImageView left_btn;
	@ViewInject(R.id.right_tv)
	TextView right_text;
	@ViewInject(R.id.lv_classes)
	ListView lv_classes;

	private SelectClassAdapter selectClassAdapter;
	/**
	 * These lists start empty, but getStringArrayListExtra returns null when an extra is absent,
	 * so after initView they may be null.
	 */
	ArrayList<String> numelist = new ArrayList<String>();
	ArrayList<String> cidlist = new ArrayList<String>();
	String cnameChecks = null;
	private String TAG = "SelectClasseActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectclasse);
		ViewUtils.inject(this);
		initView();
	}
	
	public void initView() {
		left_btn.setVisibility(View.VISIBLE);
		right_text.setVisibility(View.VISIBLE);
		right_text.setText("确定");
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			numelist = intent.getStringArrayListExtra("numelist");
			cidlist = intent.getStringArrayListExtra("cidlist");
			cnameChecks = intent.getStringExtra("cnameChecks");
			Log.e(TAG, "收到的cnameChecks："+cnameChecks);
		}
		// Without names no adapter is set, and row taps are ignored because the click handler
		// needs a non-null adapter.
		if (numelist != null && numelist.size() != 0) {
			selectClassAdapter = new SelectClassAdapter(SelectClasseActivity.this, numelist,cidlist,cnameChecks);
			lv_classes.setAdapter(selectClassAdapter);
		}
		lv_classes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position is checked against numelist's size before it reaches the adapter.
				if ((numelist != null && numelist.size() > position)
						&& selectClassAdapter != null) {
					selectClassAdapter.setCheck(position, view);
				}
			}
		});
	}


	@OnClick({ R.id.left_btn, R.id.right_tv })
	public void viewClick(View view) {
		switch (view.getId()) {
		case R.id.left_btn:
			finish();
			break;
		case R.id.right_tv:
			// Confirming needs at least one entry in the shared class list; otherwise it shows a
			// toast and the screen stays open.
			if (AppConstants.checkClassList != null && AppConstants.checkClassList.size() != 0) {
				String classNames = StringUtils.getListString(AppConstants.checkClassList);
				String classCids = StringUtils.getListString(AppConstants.checkCidList);
				showToast(classNames);
				Intent intent = new Intent();
				intent.putExtra("numelistStr", classNames);
				intent.putExtra("cidlistStr", classCids);
				setResult(RESULT_OK, intent);
				finish();
				// The joined strings are already in the result Intent, so clearing the shared
				// lists here lets their next use start empty.
				AppConstants.checkClassList.clear();
				AppConstants.checkCidList.clear();
			} else {
				showToast("没有数据");
			}
			break;
		}
	}

}
