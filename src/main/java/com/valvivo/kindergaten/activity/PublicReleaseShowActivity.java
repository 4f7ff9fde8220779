/*
 * Shows the media_url extra and a publish button. Publishing does no upload here: it posts an
 * AppEvent with code 39 on the default EventBus, with the url in a parameter map, and then closes.
 * Whichever subscriber handles that event does the actual work.
 */
package com.valvivo.kindergaten.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.receive.AppEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * 发布班级视频：extra intent_type、media_url；发布时发出 AppEvent 39，带 event_param_video_localurl
 */
public class PublicReleaseShowActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple);
		final String mediaUrl = getIntent().getStringExtra("media_url");
		((TextView) findViewById(R.id.header_title)).setText("发布视频");
		((TextView) findViewById(R.id.tv_content)).setText(mediaUrl);
		TextView publish = (TextView) findViewById(R.id.right_tv);
		publish.setText("发布");
		publish.setVisibility(View.VISIBLE);
		publish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<Object, Object> params = new HashMap<Object, Object>();
				params.put("event_param_video_localurl", mediaUrl);
				// The event does not depend on this activity, so finishing right after posting it
				// does not stop it from being delivered.
				EventBus.getDefault().post(new AppEvent(39, params));
				finish();
			}
		});
	}
}
