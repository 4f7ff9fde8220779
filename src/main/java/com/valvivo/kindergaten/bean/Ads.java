/*
 * Plain holder for one advertisement: a title, a cover image, a link target and a background
 * colour code. The setters store values as given and do no range check on bgcolor.
 */
package com.valvivo.kindergaten.bean;

/**
 * 广告：bgcolor 为背景色 1–6
 */
public class Ads {
	private String title;
	private String cover;
	private String url;
	private int bgcolor;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getBgcolor() {
		return bgcolor;
	}

	public void setBgcolor(int bgcolor) {
		this.bgcolor = bgcolor;
	}
}
