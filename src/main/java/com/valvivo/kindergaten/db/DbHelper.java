/*
 * Opens the app's local database through xUtils DbUtils under one fixed file name, so every caller
 * reaches the same database file.
 */
package com.valvivo.kindergaten.db;

import android.content.Context;

import com.lidroid.xutils.DbUtils;

/**
 * 本地数据库
 */
public class DbHelper {
	public static final String DB_NAME = "kindergaten.db";

	public static DbUtils getDB(Context context) {
		return DbUtils.create(context, DB_NAME);
	}
}
