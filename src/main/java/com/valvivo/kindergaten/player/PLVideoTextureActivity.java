/*
 * Opens a screen titled 播放视频 with a back button, then starts playing at once the address from
 * videoUrl in a VideoView with standard playback controls.
 */
package com.valvivo.kindergaten.player;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.valvivo.kindergaten.BaseActivity;
import com.valvivo.kindergaten.R;

/**
 * 播放视频：extra videoPath，网络地址或本地文件
 */
public class PLVideoTextureActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_play);
		((TextView) findViewById(R.id.header_title)).setText("播放视频");
		showBackButton();
		VideoView video = (VideoView) findViewById(R.id.video_view);
		video.setMediaController(new MediaController(this));
		// onCreate gets its address only through videoUrl, so a subclass that overrides that
		// method plays another source on the same screen.
		video.setVideoURI(Uri.parse(videoUrl()));
		video.start();
	}

	/** 要播放的地址 */
	protected String videoUrl() {
		return getIntent().getStringExtra("videoPath");
	}
}
