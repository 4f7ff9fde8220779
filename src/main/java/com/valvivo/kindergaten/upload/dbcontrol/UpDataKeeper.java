/*
 * Persists background upload tasks in the uploadinfo SQLite table that UpSQLiteHelper creates,
 * keeping one row per userID and taskID pair. saveUploadInfo writes a whole SQLUpLoadInfo,
 * completeUpLoadInfo changes only chosen columns, three readers rebuild SQLUpLoadInfo objects from
 * rows, and deleteUploadInfo removes rows. Every public method opens a writable handle into the
 * shared db field and closes it before returning, so no handle stays open between calls.
 */
package com.valvivo.kindergaten.upload.dbcontrol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valvivo.kindergaten.upload.bean.SQLUpLoadInfo;

import java.util.ArrayList;

/**
 * 后台上传服务类数据库信息存取控制器
 */
public class UpDataKeeper{

	/**
	 * The helper owns the database file, and each method asks it for a fresh handle instead of
	 * keeping one open.
	 */
	private UpSQLiteHelper dbhelper;
	private SQLiteDatabase db;

	/**
	 * Counts failed attempts in the current saveUploadInfo chain; it is reset to 0 when the chain
	 * finishes, so each new save starts counting from scratch.
	 */
	private int doSaveTimes = 0;
	//构造函数传入Context
	public UpDataKeeper(Context context) {
		dbhelper = new UpSQLiteHelper(context);
	}
	
	/**
	 * 保存上传任务，失败时最多重试4次
	 * @param uploadInfo
	 */
	public void saveUploadInfo(SQLUpLoadInfo uploadInfo){				
		Log.e("UpDataKeeper", "into saveUploadInfo");
		// The id column is left out, so an insert gets the autoincrement id and an update keeps
		// the existing one.
		ContentValues cv=new ContentValues();
		cv.put("userID", uploadInfo.getUserID());
		cv.put("taskID", uploadInfo.getTaskID());
		cv.put("downLoadSize", uploadInfo.getDownloadSize());
		cv.put("fileName", uploadInfo.getFileName());
		cv.put("filePath", uploadInfo.getFilePath());
		cv.put("fileSize", uploadInfo.getFileSize());
		cv.put("url", uploadInfo.getUrl());
		cv.put("uploadApi", uploadInfo.getUploadApi());
		cv.put("state", uploadInfo.getState());
		cv.put("apikey", uploadInfo.getApikey());
		cv.put("bucket", uploadInfo.getBucket());
		cv.put("fileType", uploadInfo.getFileType());
		cv.put("key", uploadInfo.getKey());
		Cursor cursor = null;
		try{
			db = dbhelper.getWritableDatabase();//取得可写的数据库引用
			// The table has no unique constraint on userID and taskID, so this lookup decides
			// between update and insert and keeps a single row per pair.
			cursor = db.rawQuery("SELECT * from uploadinfo WHERE userID = ? AND taskID = ? ", 
					new String[]{uploadInfo.getUserID(),uploadInfo.getTaskID()});
			if(cursor.moveToNext()){
				// Reached only when a matching row exists, and it overwrites every column put into
				// cv above.
				db.update("uploadinfo", cv, "userID = ? AND taskID = ? ", new String[]{uploadInfo.getUserID(),uploadInfo.getTaskID()});
				Log.e("UpDataKeeper", "into saveUploadInfo update ok ");
			}else{
				Log.e("UpDataKeeper", "into saveUploadInfo insert ok ");
				db.insert("uploadinfo", null, cv);
			}
            
            cursor.close();
            db.close();//关闭数据库
		}catch(Exception e){
			Log.e("UpDataKeeper", "into saveUploadInfo Exception : " + e.getMessage());
			doSaveTimes++;
			// Failures at counts 1 to 4 retry by recursion, so one call makes at most five
			// attempts; the fifth failure resets the counter and gives up without rethrowing.
			if(doSaveTimes<5){
				saveUploadInfo(uploadInfo);
			} else {
				doSaveTimes = 0;
			}
			if(null != cursor){
				cursor.close();
			}
			if(null != db){
				db.close();//关闭数据库
			}
		}
		// Also runs after a successful retry returns, so the counter never carries over into the
		// next save.
		doSaveTimes = 0;
	}
	
	/**
	 * 更新任务的几列：cols 与 vals 一一对应
	 */
	public void completeUpLoadInfo(String userID, String taskID, String[] cols, String[] vals){
		ContentValues cv = new ContentValues();
		// Pairs cols[i] with vals[i], and the loop runs over cols.length, so vals needs at least
		// as many entries or an ArrayIndexOutOfBoundsException is thrown; for example, cols
		// {"state"} with vals {"2"} changes only the state column of the matching row.
		for (int i = 0; i < cols.length; i++) {
			cv.put(cols[i], vals[i]);
		}
		db = dbhelper.getWritableDatabase();
		db.update("uploadinfo", cv, "userID = ? AND taskID = ? ", new String[]{userID, taskID});
		db.close();
	}

	/**
	 * 获取特定上传任务
	 * @param userID 用户ID
	 * @param taskID 任务ID
	 * @return 上传任务信息
	 */
	public SQLUpLoadInfo getUploadInfo(String userID, String taskID){
		Log.e("UpDataKeeper", "getUploadInfo userID:" + userID + ", taskID:" + taskID);
		SQLUpLoadInfo uploadInfo = null;
		// Returns null when no row matches, and if several rows match, only the first one is read.
		db = dbhelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT * from uploadinfo WHERE userID = ? AND taskID = ? ", new String[]{userID,taskID});
        if(cursor.moveToNext()){
        	uploadInfo = new SQLUpLoadInfo();
        	// fileSize and downLoadSize are declared VARCHAR, so SQLite stores them as text and
        	// getLong converts them back; for example, "2048" reads back as 2048.
        	uploadInfo.setDownloadSize(cursor.getLong(cursor.getColumnIndex("downLoadSize")));
        	uploadInfo.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
        	uploadInfo.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
        	uploadInfo.setFileSize(cursor.getLong(cursor.getColumnIndex("fileSize")));
        	uploadInfo.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        	uploadInfo.setTaskID(cursor.getString(cursor.getColumnIndex("taskID")));
        	uploadInfo.setUserID(cursor.getString(cursor.getColumnIndex("userID")));
        	uploadInfo.setUploadApi(cursor.getString(cursor.getColumnIndex("uploadApi")));
        	uploadInfo.setKey(cursor.getString(cursor.getColumnIndex("key")));
        	uploadInfo.setState(cursor.getInt(cursor.getColumnIndex("state")));
        	uploadInfo.setApikey(cursor.getString(cursor.getColumnIndex("apikey")));
        	uploadInfo.setBucket(cursor.getString(cursor.getColumnIndex("bucket")));
        	uploadInfo.setFileType(cursor.getInt(cursor.getColumnIndex("fileType")));
        }
        cursor.close();
        db.close();//关闭数据库
		return uploadInfo;
	}
	
	
	/**
	 * 获取所有上传任务
	 * @return 上传信息list
	 */
	public ArrayList<SQLUpLoadInfo> getAllUpLoadInfo(){
		Log.e("UpDataKeeper", "into getAllUpLoadInfo");
		ArrayList<SQLUpLoadInfo> uploadInfoList = new ArrayList<SQLUpLoadInfo>();
		db = dbhelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT * from uploadinfo", null);
        // Collects every task of every user, in the table's default order.
        while(cursor.moveToNext()){
        	SQLUpLoadInfo uploadInfo = new SQLUpLoadInfo();
        	uploadInfo.setDownloadSize(cursor.getLong(cursor.getColumnIndex("downLoadSize")));
        	uploadInfo.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
        	uploadInfo.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
        	uploadInfo.setFileSize(cursor.getLong(cursor.getColumnIndex("fileSize")));
        	uploadInfo.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        	uploadInfo.setTaskID(cursor.getString(cursor.getColumnIndex("taskID")));
        	uploadInfo.setUserID(cursor.getString(cursor.getColumnIndex("userID")));
        	uploadInfo.setUploadApi(cursor.getString(cursor.getColumnIndex("uploadApi")));
        	uploadInfo.setKey(cursor.getString(cursor.getColumnIndex("key")));
        	uploadInfo.setState(cursor.getInt(cursor.getColumnIndex("state")));
        	uploadInfo.setApikey(cursor.getString(cursor.getColumnIndex("apikey")));
        	uploadInfo.setBucket(cursor.getString(cursor.getColumnIndex("bucket")));
        	uploadInfo.setFileType(cursor.getInt(cursor.getColumnIndex("fileType")));
        	uploadInfoList.add(uploadInfo);
        }
        cursor.close();
		db.close();
		return uploadInfoList;
	}
	/**
	 * 获取用户的所有上传任务
	 * @return 上传信息list
	 */
	public ArrayList<SQLUpLoadInfo> getUserUpLoadInfo(String userID){
		Log.e("UpDataKeeper", "into getUserUpLoadInfo userID : " + userID);
		ArrayList<SQLUpLoadInfo> uploadInfoList = new ArrayList<SQLUpLoadInfo>();
		db = dbhelper.getWritableDatabase();
		// A failure while querying or reading rows is only logged, so the list then holds the rows
		// read so far, possibly none, and the handle is still closed below.
		try{
			Cursor cursor = db.rawQuery("SELECT * from uploadinfo WHERE userID = ?", new String[]{userID});
	        while(cursor.moveToNext()){
	        	SQLUpLoadInfo uploadInfo = new SQLUpLoadInfo();
	        	uploadInfo.setDownloadSize(cursor.getLong(cursor.getColumnIndex("downLoadSize")));
	        	uploadInfo.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
	        	uploadInfo.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
	        	uploadInfo.setFileSize(cursor.getLong(cursor.getColumnIndex("fileSize")));
	        	uploadInfo.setUrl(cursor.getString(cursor.getColumnIndex("url")));
	        	uploadInfo.setTaskID(cursor.getString(cursor.getColumnIndex("taskID")));
	        	uploadInfo.setUserID(cursor.getString(cursor.getColumnIndex("userID")));
	        	uploadInfo.setUploadApi(cursor.getString(cursor.getColumnIndex("uploadApi")));
	        	uploadInfo.setKey(cursor.getString(cursor.getColumnIndex("key")));
	        	uploadInfo.setState(cursor.getInt(cursor.getColumnIndex("state")));
	        	uploadInfo.setApikey(cursor.getString(cursor.getColumnIndex("apikey")));
	        	uploadInfo.setBucket(cursor.getString(cursor.getColumnIndex("bucket")));
	        	uploadInfo.setFileType(cursor.getInt(cursor.getColumnIndex("fileType")));
	        	uploadInfoList.add(uploadInfo);
	        }
	        cursor.close();
		}catch(Exception e){
			Log.e("UpDataKeeper", "into getUserUpLoadInfo Exception : " + e.getMessage());
			e.printStackTrace();
		}
		db.close();
		Log.e("UpDataKeeper", "into getUserUpLoadInfo return : " + (uploadInfoList == null?"0":uploadInfoList.size())+"");
		return uploadInfoList;
	}
	
	/**
	 * 删除上传任务
	 * @param userID 用户ID
	 * @param taskID 任务ID
	 */
	public void deleteUploadInfo(String userID, String taskID){
		Log.e("UpDataKeeper", "into deleteUploadInfo. userID:" + userID + ", taskID:" + taskID);
		db = dbhelper.getWritableDatabase();
        // Deletes every row that matches both ids, and does nothing when none match.
        db.delete("uploadinfo", "userID = ? AND taskID = ? ", new String[]{userID, taskID});
        db.close();
	}
}
