/*
 * Opens the fileuploader database at version 1 and, on first creation, builds the uploadinfo table
 * that UpDataKeeper reads and writes.
 */
package com.valvivo.kindergaten.upload.dbcontrol;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 上传服务类数据库连接控制器
 */
public class UpSQLiteHelper extends SQLiteOpenHelper{

	/**
	 * cursor工厂
	 */
	private static SQLiteDatabase.CursorFactory mFactory = null;

	/**
	 * 构造函数
	 * @param context app上下文
	 */
	public UpSQLiteHelper(Context context) {
		super(context, "fileuploader", mFactory, 1);//数据库名
	}
	
	/**
	 * 创建上传任务表
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only id acts as a key, so userID and taskID carry no unique constraint; fileSize and
		// downLoadSize are VARCHAR even though the keeper reads them back as longs.
		String downloadsql = "CREATE TABLE IF NOT EXISTS uploadinfo (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , userID VARCHAR, taskID VARCHAR, url VARCHAR, filePath VARCHAR, fileName VARCHAR, fileSize VARCHAR, downLoadSize VARCHAR, uploadApi VARCHAR, apikey VARCHAR, bucket VARCHAR, key VARCHAR, state INTEGER, fileType INTEGER )";
		db.execSQL(downloadsql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	} 

}
