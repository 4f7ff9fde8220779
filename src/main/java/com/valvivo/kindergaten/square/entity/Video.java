/*
 * Plain holder for one local video record, filled field by field through its setters and read by
 * the selection list. It checks nothing, so any field may be null or zero until set.
 */
package com.valvivo.kindergaten.square.entity;

/**
 * 本地视频：size 字节，duration 毫秒，type 为 mime 类型
 */
public class Video {
	private String path;
	private String name;
	private long size;
	/**
	 * Milliseconds held in an int, which reaches only about 24.8 days.
	 */
	private int duration;
	private int width;
	private int height;
	private String type;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
