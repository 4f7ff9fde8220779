/*
 * Samples the app's network byte counter once a second on a Timer thread and posts the rate to a
 * Handler as a string message with what 1118481. catchNetSpeed starts sampling after 10 ms, and
 * stopNetSpeed cancels both the task and the timer. The previous sample is kept in static fields
 * that all instances share.
 */
package com.valvivo.kindergaten.util;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;

import com.valvivo.kindergaten.util.UtilsLog;

import java.util.Timer;
import java.util.TimerTask;

public class NetSpeedhelper {
	private static long lastTotalRxBytes = 0;
	private static long lastTimeStamp = 0;

	private Timer timer;
	private MyTimerTask timerTask;

	public void catchNetSpeed(Context mContext, Handler mHandler) {
		timerTask = new MyTimerTask(mContext, mHandler);
		timer = new Timer();
		timer.schedule(timerTask, 10, 1000);
	}

	class MyTimerTask extends TimerTask {
		private Context context;
		private Handler handler;

		public MyTimerTask(Context context, Handler handler) {
			this.context = context;
			this.handler = handler;
		}

		@Override
		public void run() {
			long total =getTotalTxBytes(context);
			long nowTotalRxBytes = total;
			long nowTimeStamp = System.currentTimeMillis();
			UtilsLog.e("NetSpeedhelper", "lastTimeStamp = "+lastTimeStamp+",nowTimeStamp = "+nowTimeStamp);
			UtilsLog.e("NetSpeedhelper", "lastTotalRxBytes = "+lastTotalRxBytes+",nowTotalRxBytes = "+nowTotalRxBytes);
			// Kilobytes times 1000 over elapsed milliseconds gives KB per second: 5000 then 5200
			// one second apart yields 200. On the first tick lastTimeStamp is 0, so the divisor is
			// the whole current time.
			long speed = ((nowTotalRxBytes - lastTotalRxBytes) * 1000 / (nowTimeStamp - lastTimeStamp==0?nowTimeStamp:nowTimeStamp-lastTimeStamp));// 毫秒转换
			Message msg = handler.obtainMessage();
			msg.what = 1118481;
			msg.obj = speed+"kb/s";
			handler.sendMessage(msg);
			lastTimeStamp = nowTimeStamp;
			lastTotalRxBytes = nowTotalRxBytes;
		}
	}

	private static long getTotalTxBytes(Context mContext) {
		return TrafficStats.getUidTxBytes(mContext.getApplicationInfo().uid) == -1 ? 0 : TrafficStats.getTotalTxBytes() / 1024;
	}

	public void stopNetSpeed() {
		UtilsLog.e("NetSpeedhelper", "stopNetSpeed");
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

}
