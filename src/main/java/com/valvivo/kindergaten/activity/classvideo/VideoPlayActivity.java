/*
 * Gives the player base class a URL made by appending the videoId extra to AppConfig.VIDEO_CC_URL.
 */
package com.valvivo.kindergaten.activity.classvideo;

import com.valvivo.kindergaten.player.PLVideoTextureActivity;
import com.valvivo.kindergaten.util.AppConfig;

/**
 * 播放cc视频：extra videoId，从视频地址播放
 */
public class VideoPlayActivity extends PLVideoTextureActivity {

	@Override
	protected String videoUrl() {
		return AppConfig.VIDEO_CC_URL + getIntent().getStringExtra("videoId");
	}
}
