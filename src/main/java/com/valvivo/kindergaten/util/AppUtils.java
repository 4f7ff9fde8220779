/*
 * Static helpers for app facts: version code and name from the package manager, the device's
 * Android id, MD5 hex digests, network availability and Wi-Fi state, and values drawn from the
 * account or the database. Lookups that can fail return a neutral value (0, an empty string, or
 * null) instead of throwing. Md5 is the exception: it throws only if the platform lacks MD5.
 */
package com.valvivo.kindergaten.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.bean.CustomBean;
import com.valvivo.kindergaten.bean.MainUrlBean;
import com.valvivo.kindergaten.db.DbHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * APP工具
 */
public class AppUtils {
	private static final String TAG = "AppUtils";

	public static int getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getVersionName() {
		return getVersionName(AppContext.getInstance());
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String Md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				// Masking with 0xff turns the signed byte into 0 to 255, and %02x pads it to two
				// digits, so a byte of -1 becomes ff. The result is always 32 lowercase hex
				// characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}

	public static boolean isWifiNetWork(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Only the active network counts, so a connected but inactive Wi-Fi returns false.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** 统一URL：把 {uid}、{kid}、{cid}、{role} 换成当前帐号的值 */
	public static String replaceUnifiedUrl(String url) {
		if (url == null) {
			return null;
		}
		AccountInfo info = AppContext.getInstance().getAccountInfo();
		// Every occurrence of each placeholder is replaced. For example, "a/{uid}/{uid}" with uid
		// 7 becomes "a/7/7".
		return url.replace("{uid}", "" + info.getUid()).replace("{kid}", "" + info.getKid())
				.replace("{cid}", "" + info.getCid()).replace("{role}", "" + info.getRole());
	}

	/** 自定义文字，如首页标题 home_title */
	public static String getCustomString(String name) {
		try {
			CustomBean bean = DbHelper.getDB(AppContext.getInstance()).findFirst(CustomBean.class,
					WhereBuilder.b("customname", "=", name));
			// A missing row and a database error both return null, so callers cannot tell them
			// apart.
			return bean == null ? null : bean.getTitle();
		} catch (Exception e) {
			UtilsLog.e(TAG, "getCustomString " + e.getMessage());
			return null;
		}
	}

	/** 获取APP功能URL */
	public static MainUrlBean getAppUrl() {
		try {
			// findFirst takes the first stored row. A null result means either that none was
			// stored or that the read failed.
			return DbHelper.getDB(AppContext.getInstance()).findFirst(MainUrlBean.class);
		} catch (Exception e) {
			UtilsLog.e(TAG, "getAppUrl " + e.getMessage());
			return null;
		}
	}
}
