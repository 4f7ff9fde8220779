/*
 * Runs one download task. start submits a DownLoadThread to the shared pool, which requests the
 * URL into a temp file and then renames that file into the download folder; when breakpoint
 * support is on, it resumes with a Range header. Progress lives in the SQLDownLoadInfo and reaches
 * the database only through save. Every event is posted to the main thread and sent to each
 * registered listener. downLoadThread and ondownload mark an active run, and stop, success and
 * error all clear them.
 */
package com.valvivo.kindergaten.download.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valvivo.kindergaten.download.bean.SQLDownLoadInfo;
import com.valvivo.kindergaten.download.dbcontrol.DataKeeper;
import com.valvivo.kindergaten.download.dbcontrol.FileHelper;
import com.valvivo.kindergaten.util.UtilsLog;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 一个下载任务：HTTP GET 写入临时文件，支持断点时从已有的字节续传（Range），完成后移到下载目录
 */
public class DownLoader {
	private static final String TAG = "DownLoader";
	private final DataKeeper datakeeper;
	private final HashMap<String, DownLoadListener> listenerMap = new HashMap<String, DownLoadListener>();
	private final SQLDownLoadInfo info;
	private final ThreadPoolExecutor pool;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private DownLoadThread downLoadThread;
	private boolean isSupportBreakpoint;
	private volatile boolean ondownload = false;

	public DownLoader(Context context, SQLDownLoadInfo info, ThreadPoolExecutor pool, boolean isSupportBreakpoint, boolean isNewTask) {
		this.datakeeper = new DataKeeper(context);
		this.info = info;
		this.pool = pool;
		this.isSupportBreakpoint = isSupportBreakpoint;
		// Only a new task inserts its row; recovered tasks already have one.
		if (isNewTask) {
			datakeeper.saveDownLoadInfo(info);
		}
	}

	public String getTaskID() {
		return info.getTaskID();
	}

	public SQLDownLoadInfo getSQLDownLoadInfo() {
		return info;
	}

	public boolean isDownLoading() {
		return ondownload;
	}

	public void setSupportBreakpoint(boolean isSupportBreakpoint) {
		this.isSupportBreakpoint = isSupportBreakpoint;
	}

	public void setDownLodListener(String key, DownLoadListener listener) {
		if (listener == null) {
			listenerMap.remove(key);
		} else {
			listenerMap.put(key, listener);
		}
	}

	/** 下载完成后的文件 */
	public File getFile() {
		return new File(FileHelper.getFileDefaultPath() + "/(" + FileHelper.filterIDChars(info.getTaskID()) + ")" + info.getFileName());
	}

	private File getTempFile() {
		return new File(FileHelper.getTempDirPath() + "/(" + FileHelper.filterIDChars(info.getTaskID()) + ")" + info.getFileName());
	}

	public void start() {
		// A second start while a run exists does nothing.
		if (downLoadThread == null) {
			ondownload = true;
			downLoadThread = new DownLoadThread(getFile(), getTempFile());
			pool.execute(downLoadThread);
		}
	}

	public void stop() {
		if (downLoadThread != null) {
			ondownload = false;
			downLoadThread.stopDownLoad();
			// remove takes the runnable out only if it is still waiting in the queue; a running
			// one ends when its loop next sees the stop flag.
			pool.remove(downLoadThread);
			downLoadThread = null;
		}
	}

	/** 停止并删除任务记录和文件 */
	public void destroy() {
		stop();
		getTempFile().delete();
		getFile().delete();
		datakeeper.deleteDownLoadInfo(info.getUserID(), info.getTaskID());
	}

	/**
	 * With breakpoint support off nothing is saved, and the next run starts at byte 0.
	 */
	private void save() {
		if (isSupportBreakpoint) {
			datakeeper.saveDownLoadInfo(info);
		}
	}

	private interface Notice {
		void send(DownLoadListener l);
	}

	private void notice(final Notice n) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (DownLoadListener l : listenerMap.values()) {
					n.send(l);
				}
			}
		});
	}

	class DownLoadThread implements Runnable {
		private final File file;
		private final File temp;
		private volatile boolean isdownloading = true;

		DownLoadThread(File file, File temp) {
			this.file = file;
			this.temp = temp;
		}

		public void stopDownLoad() {
			isdownloading = false;
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			try {
				temp.getParentFile().mkdirs();
				// The resume point is the temp file's length; for example, 1,000,000 bytes on disk
				// sends Range: bytes=1000000-.
				long done = isSupportBreakpoint && temp.exists() ? temp.length() : 0;
				conn = (HttpURLConnection) new URL(info.getUrl()).openConnection();
				if (done > 0) {
					conn.setRequestProperty("Range", "bytes=" + done + "-");
				}
				int code = conn.getResponseCode();
				// 200 means the whole body is coming, so writing restarts at 0. 206 continues from
				// done. Any other code goes to the error path.
				if (code == 200) {
					done = 0;
				} else if (code != 206) {
					throw new java.io.IOException("HTTP " + code);
				}
				// A 206 length covers only the rest, so adding done gives the full size, for
				// example 1,000,000 + 4,000,000 = 5,000,000.
				info.setFileSize(done + conn.getContentLengthLong());
				info.setDownloadSize(done);
				save();
				notice(l -> l.onStart(info));
				try (InputStream in = conn.getInputStream(); RandomAccessFile out = new RandomAccessFile(temp, "rw")) {
					// setLength cuts off bytes past done, so after a 200 reset no old data trails
					// the new content.
					out.setLength(done);
					out.seek(done);
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						// The flag is checked before writing, so the chunk just read is dropped
						// and the saved size matches the bytes on disk.
						if (!isdownloading) {
							save();
							notice(l -> l.onStop(info, isSupportBreakpoint));
							return;
						}
						out.write(buf, 0, n);
						info.setDownloadSize(info.getDownloadSize() + n);
						notice(l -> l.onProgress(info, isSupportBreakpoint));
					}
				}
				file.getParentFile().mkdirs();
				if (!temp.renameTo(file)) {
					throw new java.io.IOException("rename " + temp);
				}
				save();
				ondownload = false;
				downLoadThread = null;
				notice(l -> l.onSuccess(info));
			} catch (Exception e) {
				UtilsLog.e(TAG, "download " + info.getUrl() + " failed: " + e);
				ondownload = false;
				downLoadThread = null;
				notice(l -> l.onError(info));
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
}
