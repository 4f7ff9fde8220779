package com.valvivo.kindergaten.util;

/**
 * 字符串工具
 */
public class StringUtils {

	public static boolean isEmptyString(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** 取url中 key（如 "mode="）后面的值，没有则为"" */
	public static String getValue(String url, String key) {
		if (url == null) return "";
		int i = url.indexOf(key);
		if (i < 0) return "";
		String v = url.substring(i + key.length());
		int end = v.indexOf('&');
		return end < 0 ? v : v.substring(0, end);
	}
}
