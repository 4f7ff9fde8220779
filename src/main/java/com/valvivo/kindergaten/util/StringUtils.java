/*
 * Stateless string helpers for checking input, masking phone numbers, counting and stripping
 * substrings, and turning lists of classes, roles and photo events into comma-separated text or
 * single values. The class and role list helpers share getListString for joining, and
 * getAPIByMethodName builds on the event lookup.
 */
package com.valvivo.kindergaten.util;

import android.text.TextUtils;

import com.valvivo.kindergaten.bean.Classe;
import com.valvivo.kindergaten.bean.PhotoEvents;
import com.valvivo.kindergaten.bean.Role;

import java.util.ArrayList;
import java.util.List;

/**
 * 字符串工具
 */
public class StringUtils {

	public static boolean isEmptyString(String s) {
		// trim removes leading and trailing spaces and control characters, so null, "" and "  "
		// all count as empty while " a" does not.
		return s == null || s.trim().length() == 0;
	}

	public static boolean isAllNumber(String s) {
		// matches needs the whole string to be digits and \d+ needs at least one, so "" and "12a"
		// give false; \d covers ASCII 0 to 9 only.
		return s != null && s.matches("\\d+");
	}

	/** 手机号：1开头的11位数字 */
	public static boolean isPhoneNumber(String s) {
		// Exactly 11 digits starting with 1: "13912345678" passes, while "+8613912345678" and
		// "1391234567" fail.
		return s != null && s.matches("1\\d{10}");
	}

	/** 隐藏手机号中间四位：138****0001 */
	public static String getHidePhoneNumber(String phone) {
		// Null and strings shorter than 11 characters are returned unchanged.
		if (phone == null || phone.length() < 11) {
			return phone;
		}
		// Keeps the first three characters and everything from index 7 on, so "13912345678" gives
		// "139****5678"; a longer string also keeps its extra tail.
		return phone.substring(0, 3) + "****" + phone.substring(7);
	}

	/** 去掉开头的 begin，如 "05" 去掉 "0" 为 "5" */
	public static String deleteBeginString(String s, String begin) {
		// Strips the prefix repeatedly but only while something would remain: "0005" with "0"
		// gives "5", and "000" gives "0" rather than an empty string.
		while (s.startsWith(begin) && s.length() > begin.length()) {
			s = s.substring(begin.length());
		}
		return s;
	}

	/** sub 在 s 中出现的次数 */
	public static int getStringNumbersNoTogether(String s, String sub) {
		int count = 0;
		// Each new search starts after the whole previous match, so matches do not overlap: "aaaa"
		// with "aa" counts 2, not 3.
		for (int i = s.indexOf(sub); i >= 0; i = s.indexOf(sub, i + sub.length())) {
			count++;
		}
		return count;
	}

	/** 用逗号连接 */
	public static String getListString(List<String> list) {
		// An empty list gives "".
		return TextUtils.join(",", list);
	}

	/** 班级或角色的名称，用逗号连接 */
	public static String getStringByList(List<?> list) {
		// A null list leaves the name list empty, so the result is "".
		List<String> names = new ArrayList<String>();
		if (list != null) {
			for (Object o : list) {
				// Elements that are not Classe are cast to Role, so every element has to be one of
				// those two types.
				names.add(o instanceof Classe ? ((Classe) o).getCname() : ((Role) o).getRole_name());
			}
		}
		return getListString(names);
	}

	/** 班级或角色的id，用逗号连接 */
	public static String getIdsByList(List<?> list) {
		List<String> ids = new ArrayList<String>();
		if (list != null) {
			for (Object o : list) {
				// Prepending "" turns the id into text whatever its numeric type.
				ids.add("" + (o instanceof Classe ? ((Classe) o).getCid() : ((Role) o).getRole_id()));
			}
		}
		return getListString(ids);
	}

	/** 事件中名为 method 的那个，没有则为 null */
	public static PhotoEvents getPhotoEventByMethodName(List<PhotoEvents> events, String method) {
		if (events != null) {
			for (PhotoEvents e : events) {
				// Calling equals on method means an event whose method is null simply does not
				// match; the first matching event wins.
				if (method.equals(e.getMethod())) {
					return e;
				}
			}
		}
		return null;
	}

	/** 事件中名为 method 的那个的接口地址，没有则为 "" */
	public static String getAPIByMethodName(List<PhotoEvents> events, String method) {
		PhotoEvents e = getPhotoEventByMethodName(events, method);
		// A missing event and an event without an API both give "".
		return e == null || e.getApi() == null ? "" : e.getApi();
	}

	/** 取url中 key（如 "mode="）后面的值，没有则为"" */
	public static String getValue(String url, String key) {
		if (url == null) return "";
		// Uses the first occurrence of key, and the value runs up to the next '&' or the end:
		// "list?mode=2&page=3" with "mode=" gives "2".
		int i = url.indexOf(key);
		if (i < 0) return "";
		String v = url.substring(i + key.length());
		int end = v.indexOf('&');
		return end < 0 ? v : v.substring(0, end);
	}
}
