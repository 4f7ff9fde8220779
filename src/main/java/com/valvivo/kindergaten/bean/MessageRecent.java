/*
 * Holds one row of the home-page recent list, which MessageDb creates or reuses per account and
 * per conversation. Rows are told apart by action plus a key: hxfrom for friend chats (action 0),
 * fromId plus typeid for public accounts (action 1), and pmid for system messages, whose action
 * the caller picks. toId scopes all of them to the current uid.
 */
package com.valvivo.kindergaten.bean;

import java.io.Serializable;

/**
 * 首页最近消息
 */
public class MessageRecent extends EntityBase implements Serializable {
	private int toId;
	private int fromId;
	private int action;
	private int typeid;
	private int pmid;
	/**
	 * MessageDb sets this to "0" on public-account and system rows, so only friend rows carry a
	 * real sender here.
	 */
	private String hxfrom;
	private String hxto;
	private String name;
	private String title;
	private String content;
	private String avatar;
	private String url;
	private String date;
	/**
	 * Unread counter that each saveRecent call raises by one. A new row saved once shows 1, and a
	 * reused row holding 2 becomes 3.
	 */
	private int newcount;

	public int getToId() {
		return toId;
	}

	public void setToId(int toId) {
		this.toId = toId;
	}

	public int getFromId() {
		return fromId;
	}

	public void setFromId(int fromId) {
		this.fromId = fromId;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getTypeid() {
		return typeid;
	}

	public void setTypeid(int typeid) {
		this.typeid = typeid;
	}

	public int getPmid() {
		return pmid;
	}

	public void setPmid(int pmid) {
		this.pmid = pmid;
	}

	public String getHxfrom() {
		return hxfrom;
	}

	public void setHxfrom(String hxfrom) {
		this.hxfrom = hxfrom;
	}

	public String getHxto() {
		return hxto;
	}

	public void setHxto(String hxto) {
		this.hxto = hxto;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getNewcount() {
		return newcount;
	}

	public void setNewcount(int newcount) {
		this.newcount = newcount;
	}
}
