/*
 * Describes one customisable home-page entry: which slot it fills, how it opens, and the text,
 * link, icon and image to show. The class does no checks, so a type outside the listed codes is
 * stored as given. It also carries the inherited row id from EntityBase.
 */
package com.valvivo.kindergaten.bean;

/**
 * 首页自定义项：customname 为 menus 的四个菜单和 reward 红包卡片；type 1 网页，2 班级圈，3 成长档案
 */
public class CustomBean extends EntityBase {
	private String customname;
	private int type;
	private String title;
	private String url;
	private String ico;
	private String img;

	public String getCustomname() {
		return customname;
	}

	public void setCustomname(String customname) {
		this.customname = customname;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIco() {
		return ico;
	}

	public void setIco(String ico) {
		this.ico = ico;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}
}
