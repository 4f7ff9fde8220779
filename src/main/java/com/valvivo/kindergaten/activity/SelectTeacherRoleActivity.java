/*
 * Shows role names as checkable rows and returns the chosen roles as two joined strings. Role
 * names, role ids and roleChecks arrive as Intent extras and go to SelectRoleAdapter, which
 * handles row taps through setCheck. On confirm the activity joins the shared
 * AppConstants.checkRoleNmaeList and checkRoleidList with StringUtils.getListString, returns them
 * as rolenameStr and roleidStr, and clears both lists.
 */
package com.valvivo.kindergaten.activity;

import android.content.Intent;
import android.os.Bundle;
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
import com.valvivo.kindergaten.adapter.SelectRoleAdapter;
import com.valvivo.kindergaten.util.AppConstants;
import com.valvivo.kindergaten.util.StringUtils;

import java.util.ArrayList;

public class SelectTeacherRoleActivity extends BaseActivity {
	@ViewInject(R.id.left_btn)
	ImageView left_btn;
	@ViewInject(R.id.right_tv)
	TextView right_text;
	@ViewInject(R.id.lv_classes)
	ListView lv_classes;

	private SelectRoleAdapter selectRoleAdapter;
	/**
	 * These lists start empty, but getStringArrayListExtra returns null for an absent extra, so
	 * after initView they may be null.
	 */
	ArrayList<String> rolenames = new ArrayList<String>();
	ArrayList<String> roleids = new ArrayList<String>();
	private String roleChecks;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the class-selection layout, so the role list is the view with id lv_classes.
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
			rolenames = intent.getStringArrayListExtra("rolenames");
			roleids = intent.getStringArrayListExtra("roleids");
			roleChecks = intent.getStringExtra("roleChecks");
		}
		// Without role names no adapter is set, and taps then do nothing because the handler needs
		// a non-null adapter.
		if (rolenames != null && rolenames.size() != 0) {
			selectRoleAdapter = new SelectRoleAdapter(SelectTeacherRoleActivity.this, rolenames,roleids,roleChecks);
			lv_classes.setAdapter(selectRoleAdapter);
		}
		lv_classes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if ((rolenames != null && rolenames.size() > position)
						&& selectRoleAdapter != null) {
					selectRoleAdapter.setCheck(position, view);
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
			// Confirming needs at least one checked role name; otherwise it shows a toast and the
			// screen stays open.
			if (AppConstants.checkRoleNmaeList != null && AppConstants.checkRoleNmaeList.size() != 0) {
				String rolenameStr = StringUtils.getListString(AppConstants.checkRoleNmaeList);
				String roleidStr = StringUtils.getListString(AppConstants.checkRoleidList);
				Intent intent = new Intent();
				intent.putExtra("rolenameStr", rolenameStr);
				intent.putExtra("roleidStr", roleidStr);
				setResult(RESULT_OK, intent);
				finish();
				// The joined strings are already in the result Intent, so clearing here lets the
				// next use of the shared lists start empty.
				AppConstants.checkRoleNmaeList.clear();
				AppConstants.checkRoleidList.clear();
			} else {
				showToast("没有数据");
			}
			break;
		}
	}

}
