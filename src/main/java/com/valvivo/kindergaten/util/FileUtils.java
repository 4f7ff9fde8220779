/*
 * Small helpers for paths and folders: size lookup, deletion (single, with an SD card fallback, or
 * recursive), listing downloaded video names, making a new recording path, and copying a folder
 * tree. Most helpers report failure through a false or zero return, or stay silent; copyFolder
 * instead throws IOException.
 */
package com.valvivo.kindergaten.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件工具
 */
public class FileUtils {

	/** 文件大小，不存在为0 */
	public static long getFileSize(String path) {
		File file = new File(path);
		return file.exists() ? file.length() : 0;
	}

	public static boolean deleteFileByPath(String path) {
		return new File(path).delete();
	}

	/** 已下载的视频的文件名：目录下以 type 结尾的文件，去掉 "(任务id)" 前缀 */
	public static List<String> getFileNameListByFileTypeOnlyDownLoadVideo(String dir, String type) {
		List<String> names = new ArrayList<String>();
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				String name = f.getName();
				if (f.isFile() && name.endsWith(type)) {
					// A name such as "(42)clip.mp4" is listed as "clip.mp4", cut at the first ')'.
					// Names not starting with '(' are kept whole.
					names.add(name.startsWith("(") && name.contains(")") ? name.substring(name.indexOf(')') + 1) : name);
				}
			}
		}
		return names;
	}

	/** 新的录像文件路径 */
	public static String newOutgoingFilePath() {
		File dir = new File(Environment.getExternalStorageDirectory(), "yey/video");
		dir.mkdirs();
		// The millisecond timestamp names the file, so two calls within the same millisecond
		// return the same path.
		return new File(dir, "VID_" + System.currentTimeMillis() + ".mp4").getPath();
	}

	/** 删除文件：路径不存在时按SD卡上的路径找 */
	public static boolean deleteFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			// When the path does not exist as given, it is retried under external storage, so
			// "yey/video/a.mp4" finds a file in the recording folder.
			file = new File(Environment.getExternalStorageDirectory(), path);
		}
		return file.delete();
	}

	/** 删除文件夹及其内容 */
	public static void deleSDFolder(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children are deleted first, because File.delete only removes empty folders.
				deleSDFolder(child);
			}
		}
		file.delete();
	}

	/** 复制文件夹内容到另一个文件夹，同名覆盖 */
	public static void copyFolder(String from, String to) throws IOException {
		File src = new File(from);
		File dest = new File(to);
		if (!dest.exists() && !dest.mkdirs()) {
			throw new IOException("mkdirs " + to);
		}
		File[] children = src.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			File target = new File(dest, child.getName());
			if (child.isDirectory()) {
				// Skips the destination when it lies inside the source, so copying a folder into
				// its own subfolder does not recurse without end.
				if (!child.getCanonicalPath().equals(dest.getCanonicalPath())) {
					copyFolder(child.getPath(), target.getPath());
				}
			} else {
				try (InputStream in = new FileInputStream(child); OutputStream out = new FileOutputStream(target)) {
					byte[] buf = new byte[8192];
					int n;
					// Copies in 8 KB chunks, writing only the n bytes read each time.
					// FileOutputStream truncates an existing target first, so same-name files are
					// overwritten.
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				}
			}
		}
	}
}
