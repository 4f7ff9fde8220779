/*
 * Appends error and warning lines to a single errorlog file under yey/log/ on external storage,
 * and later uploads or deletes that file by size. e and w pass through log, which calls
 * writeLogtoFile only when isDebug and isSaveFile are both true. writeLogtoFile prepares the
 * directory through checkFilePath, opens the file in append mode for each line, and sets
 * permissions when the file is first created. update is called on its own: it uploads a file
 * between 2 KB and 100 KB, removing it only after the server reports success, and deletes a file
 * over 1 MB.
 */
package com.valvivo.kindergaten.util;

import android.os.Environment;
import android.util.Log;

import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.net.OnAppRequestListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 将错误日志写入文件，并按文件大小上传或清空
 */
public class LogErrorFollowing {

	// ///////////////////////////////
	// / logcat配置
	// //////////////////////////////
	public static boolean isDebug = true;
	/**
	 * Only log checks this flag, and isDebug gates e and w before that, so both must be true for
	 * anything to be written.
	 */
	public static boolean isSaveFile = true; // 是否需要将日志文件存放成文件（debug模式才能产生）
	public static final String DEFAULT_LOG_FILE_DIR = Environment
			.getExternalStorageDirectory().getAbsolutePath() + File.separator
			+ "yey/log/";
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.getDefault());// 日志时间格式化
	/**
	 * These writer, file and message fields are reassigned on every write; only the synchronized
	 * writeLogtoFile and the checkFilePath it calls touch them.
	 */
	private static BufferedWriter mBufferWriter = null;
	private static File mFileDirectory = null;
	private static File mLogFile = null;
	private static FileWriter mFileWriter = null;
	private static String mLogMessage = null;
	private static boolean needChmod = false;

	// //////////////////////////////
	// / 定义方法，外部可直接调用
	// //////////////////////////////
	public static void e(String tag, String text) {
		if (isDebug) {
			log(tag, text, 'e');
		}
	}

	public static void w(String tag, String text) {
		if (isDebug) {
			log(tag, text, 'w');
		}
	}


	// /////////////////////////////////////
	// / 以下是上传日志工具类
	// /    检测日志文件大小
	// / (1) 大于2kb小于100kb时，上传日志
	// / (2) 日志文件大于1M时，做清空处理
	// /////////////////////////////////////

	public static void update() {
		// The size is in bytes; a file from 100 KB up to 1 MB matches neither branch and keeps
		// growing until a later check.
		long fileSize = FileUtils.getFileSize(DEFAULT_LOG_FILE_DIR
				+ "/errorlog");
		UtilsLog.i("LogErrorFollowing", "fileSize" + fileSize);

		// (1) 大于2kb小于100kb时，上传日志
		if (fileSize > 2048.0F && fileSize < 102400.0F) {
			UtilsLog.i("LogErrorFollowing", "开始上传日志:  " + fileSize);

			// 上传成功后删除日志
			File logFile = new File(DEFAULT_LOG_FILE_DIR + "/errorlog");
			// The upload is asynchronous and deletion happens in its callback, so the file stays
			// in place if the request fails.
			uploadLogFile(logFile);

		} else if (fileSize > 1024 * 1024) {

			// (2) 日志文件大于1M时，做清空处理
			UtilsLog.i("LogErrorFollowing", "开始删除日志:  " + fileSize);
			FileUtils.deleteFileByPath(DEFAULT_LOG_FILE_DIR + "/errorlog");
		}

	}

	// //////////////////////////////
	// / 日志的核心控制
	// //////////////////////////////
	private static void log(String tag, String msg, char level) {
		if (isSaveFile) {
			String mlogtype = level + "";
			writeLogtoFile(mlogtype, tag, msg);
		}
	}

	/**
	 * Synchronized because SimpleDateFormat is not thread-safe and one instance is shared; a null
	 * result would appear as "null" in the log line.
	 */
	private static synchronized String getLogTime() {
		String datetime = null;
		if (TIME_FORMAT == null) {
			Log.e("LogErrorFollowing", "TIME_FORMAT is null");
		} else {
			datetime = TIME_FORMAT.format(new Date());
		}
		return datetime;
	}

	private static synchronized void writeLogtoFile(String mylogtype, String tag,
			String text) {// 新建或打开日志文件
		// checkFilePath must run first, because it assigns mFileDirectory, which the next lines
		// use.
		if (!checkFilePath()) {
			Log.e("LogErrorFollowing", "Failed to make direction");
			return;
		}

		mLogMessage = getLogTime() + ": " + mylogtype + ": " + tag + ": "
				+ text;// 日志打印格式
		mLogFile = new File(mFileDirectory, "errorlog");
		// Existence is checked before the writer opens, because opening creates the file and would
		// hide that this is its first write.
		if (mLogFile.exists()) {
			needChmod = false;
		} else {
			needChmod = true;
		}

		try {
			// The writer is opened and closed for each message, so every line reaches the file at
			// once; append mode keeps earlier lines.
			mFileWriter = new FileWriter(mLogFile, true);// 设置日志文件的属性为追加。
			mBufferWriter = new BufferedWriter(mFileWriter);
			mBufferWriter.write(mLogMessage);
			mBufferWriter.newLine();
		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			try {
				if (mBufferWriter != null) {
					mBufferWriter.close();
				}
				if (mFileWriter != null) {
					mFileWriter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Only a newly created file gets 644 permissions, so later writes skip the extra process
		// launch.
		if (needChmod) {
			// 修改文件权限
			String logFilePath = DEFAULT_LOG_FILE_DIR + "/errorlog";
			Log.d("LogErrorFollowing", "logFilePath:" + logFilePath);
			chmod("644", logFilePath);
		}
	}

	// /////////////////////////////////////
	// / 调接口上传类
	// /////////////////////////////////////
	private static void uploadLogFile(File mLogFile) {
		// 取出接口需要的信息
		// uid;appid;appver;clientid
		AccountInfo accountInfo = AppServer.getInstance().getAccountInfo();
		// getUid below expects getAccountInfo to return an account; appid is fixed at 1, and
		// clientid falls back to empty when none is stored.
		UtilsLog.i("LogErrorFollowing", "调接口上传。。。。。。");
		int uid = accountInfo.getUid();
		String appid = "1";
		String appver = AppUtils.getVersionName(AppContext.getInstance());

		String clientid = SharedPreferencesHelper.getInstance(
				AppContext.getInstance()).getString("clientid", "");

		AppServer.getInstance().uploadLogFile(uid, appid, appver, clientid,
				mLogFile, new OnAppRequestListener() {

					@Override
					public void onAppRequest(int result, String info, Object reference) {
						// Result 0 means success, and only then is the log removed; otherwise the
						// file stays for the next update call.
						if (result == 0) {
							UtilsLog.i("LogErrorFollowing", "日志上传成功。。。。。。");
							FileUtils.deleteFileByPath(DEFAULT_LOG_FILE_DIR
									+ "/errorlog");
						} else {
							UtilsLog.i("LogErrorFollowing", "日志上传失败。。。。。。" + info+"code: "+result);
						}
					}
				});
	}

	/**
	 * 修改文件权限
	 * 
	 * @param permission
	 *            例如 "644"
	 * @param excuteFilePath
	 *            文件路径
	 */
	public static void chmod(String permission, String excuteFilePath) {
		try {
			// Runs the shell chmod as a separate process and does not wait for it, so the mode can
			// change after this returns; a failure to start is only logged.
			String command = "chmod " + permission + " " + excuteFilePath;
			Runtime runtime = Runtime.getRuntime();
			// 底层命令
			runtime.exec(command);
		} catch (IOException e) {
			Log.e("LogErrorFollowing", "chmod permission error");
		}
	}

	/**
	 * 检测路径是否存在，并赋予系统权限755, 只对日志工具类生效。
	 */
	private static boolean checkFilePath() {
		boolean openFlag = false;
		mFileDirectory = new File(DEFAULT_LOG_FILE_DIR);
		if (mFileDirectory == null) {
			Log.e("LogErrorFollowing", "file direction is null");
			return openFlag;
		}

		try {
			// mkdirs also creates missing parents, and 755 is applied only to a directory just
			// created. The method returns true when the directory already exists or was made, and
			// false when mkdirs fails or an exception is caught.
			if (!mFileDirectory.exists() || !mFileDirectory.isDirectory()) {
				boolean result = mFileDirectory.mkdirs();
				if (!result) {
					Log.e("LogErrorFollowing", "Failed to make direction");
					return openFlag;
				}
				chmod("755", DEFAULT_LOG_FILE_DIR);
			}
			openFlag = true;
		} catch (SecurityException e) {
			Log.e("LogErrorFollowing", "SecurityException");
			e.printStackTrace();
		} catch (Exception e) {
			Log.e("LogErrorFollowing", "Exception");
			e.printStackTrace();
		}
		return openFlag;
	}

}
