/*
 * Stores download tasks in the downloadinfo table through SQLiteHelper, one row per userID and
 * taskID pair. Each of the four data methods is synchronized on the instance: it opens the
 * writable database, does its work and closes it again. Calls on one DataKeeper never overlap, but
 * separate instances do not share that lock.
 */
package com.valvivo.kindergaten.download.dbcontrol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvivo.kindergaten.download.bean.SQLDownLoadInfo;

import java.util.ArrayList;

/**
 * 下载服务类数据库信息存取控制器
 */
public class DataKeeper {
	private final SQLiteHelper dbhelper;

	public DataKeeper(Context context) {
		dbhelper = new SQLiteHelper(context);
	}

	/**
	 * 保存下载任务：同一用户的同一任务只有一行
	 */
	public synchronized void saveDownLoadInfo(SQLDownLoadInfo info) {
		ContentValues cv = new ContentValues();
		cv.put("userID", info.getUserID());
		cv.put("taskID", info.getTaskID());
		cv.put("downLoadSize", info.getDownloadSize());
		cv.put("fileName", info.getFileName());
		cv.put("filePath", info.getFilePath());
		cv.put("fileSize", info.getFileSize());
		cv.put("url", info.getUrl());
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		String[] args = new String[]{info.getUserID(), info.getTaskID()};
		// Updates first and inserts only when no row matched, so saving an existing task rewrites
		// it rather than adding a second row.
		if (db.update("downloadinfo", cv, "userID = ? AND taskID = ? ", args) == 0) {
			db.insert("downloadinfo", null, cv);
		}
		db.close();
	}

	/**
	 * 更新任务的几列：cols 与 vals 一一对应
	 */
	public synchronized void completeDownLoadInfo(String userID, String taskID, String[] cols, String[] vals) {
		ContentValues cv = new ContentValues();
		// vals must hold at least as many entries as cols, or the loop throws
		// ArrayIndexOutOfBoundsException. Every value is put as a string.
		for (int i = 0; i < cols.length; i++) {
			cv.put(cols[i], vals[i]);
		}
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		// Touches only the named columns of the matching row. If no row matches, nothing is
		// written and no row is created.
		db.update("downloadinfo", cv, "userID = ? AND taskID = ? ", new String[]{userID, taskID});
		db.close();
	}

	/**
	 * 获取用户的所有下载任务
	 */
	public synchronized ArrayList<SQLDownLoadInfo> getUserDownLoadInfo(String userID) {
		ArrayList<SQLDownLoadInfo> list = new ArrayList<SQLDownLoadInfo>();
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		// An unknown userID yields an empty list, not null.
		Cursor cursor = db.rawQuery("SELECT * from downloadinfo WHERE userID = ?", new String[]{userID});
		while (cursor.moveToNext()) {
			SQLDownLoadInfo info = new SQLDownLoadInfo();
			info.setDownloadSize(cursor.getLong(cursor.getColumnIndex("downLoadSize")));
			info.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
			info.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
			info.setFileSize(cursor.getLong(cursor.getColumnIndex("fileSize")));
			info.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			info.setTaskID(cursor.getString(cursor.getColumnIndex("taskID")));
			info.setUserID(cursor.getString(cursor.getColumnIndex("userID")));
			list.add(info);
		}
		// The cursor is closed before the database it reads from.
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * 删除下载任务
	 */
	public synchronized void deleteDownLoadInfo(String userID, String taskID) {
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		db.delete("downloadinfo", "userID = ? AND taskID = ? ", new String[]{userID, taskID});
		db.close();
	}
}
