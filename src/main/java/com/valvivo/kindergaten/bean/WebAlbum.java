/*
 * Describes one online album: its id, name, cover and the list of PhotoEvents it offers. events
 * starts null, and the setter keeps the list passed in. Each PhotoEvents element is Parcelable and
 * can be passed to another screen on its own.
 */
package com.valvivo.kindergaten.bean;

import java.util.List;

/**
 * 网络相册：events 为它的 show、update、del 事件
 */
public class WebAlbum {
	private int albumid;
	private String albumName;
	private String cover;
	private List<PhotoEvents> events;

	public int getAlbumid() {
		return albumid;
	}

	public void setAlbumid(int albumid) {
		this.albumid = albumid;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public List<PhotoEvents> getEvents() {
		return events;
	}

	public void setEvents(List<PhotoEvents> events) {
		this.events = events;
	}
}
