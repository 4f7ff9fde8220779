/*
 * Formats the current time to the second as year-month-day hour:minute:second in the device's
 * default time zone; getYMDHMSS hands straight over to getYMDHMS.
 */
package com.valvivo.kindergaten.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具
 */
public class TimeUtil {

	/** 到秒的当前时间，如 2026-12-17 08:05:09 */
	public static String getYMDHMSS() {
		return getYMDHMS();
	}

	public static String getYMDHMS() {
		// A new SimpleDateFormat on each call means no formatter instance is shared between
		// threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
	}
}
