/*
 * Counts each delivered push intent in a static counter and posts AppEvent 20 on the default
 * EventBus so subscribers can fetch new messages.
 */
package com.valvivo.kindergaten.service;

import android.app.IntentService;
import android.content.Intent;

import com.valvivo.kindergaten.receive.AppEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 推送消息：计数新消息，通知首页去取（AppEvent 20）
 */
public class PushIntentService extends IntentService {
	/** 推送来的新消息数 */
	public static int mNewNum = 0;

	public PushIntentService() {
		super("PushIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent's contents are ignored, and only the number of deliveries is kept.
		mNewNum++;
		EventBus.getDefault().post(new AppEvent(20));
	}
}
