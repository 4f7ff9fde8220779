/*
 * Lets the user edit the text extra under the title extra, switching to a number keyboard when
 * intputtype equals intputtype_number. Save trims the input and refuses an empty result with a
 * toast. Otherwise it returns the trimmed text and the clickposition the screen was started with,
 * so the caller knows which item was edited. Leaving by the back button sets no result.
 */
package com.valvivo.kindergaten.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;

/**
 * 编辑一段文字：extra text、title、clickposition、intputtype；保存时返回结果码 6，带 edittext 和 clickposition
 */
public class EditActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		final Intent in = getIntent();
		((TextView) findViewById(R.id.header_title)).setText(in.getStringExtra("title"));
		final EditText et = (EditText) findViewById(R.id.edt_content);
		et.setText(in.getStringExtra("text"));
		if ("intputtype_number".equals(in.getStringExtra("intputtype"))) {
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		showBackButton();
		TextView save = (TextView) findViewById(R.id.right_tv);
		save.setText("保存");
		save.setVisibility(View.VISIBLE);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = et.getText().toString().trim();
				if (TextUtils.isEmpty(text)) {
					showToast("内容不能为空");
					return;
				}
				Intent data = new Intent();
				data.putExtra("edittext", text);
				// Defaults to 0 when the caller sent no clickposition, which the caller cannot
				// tell apart from a real position 0.
				data.putExtra("clickposition", in.getIntExtra("clickposition", 0));
				setResult(6, data);
				finish();
			}
		});
	}
}
