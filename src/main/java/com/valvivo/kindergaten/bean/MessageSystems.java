/*
 * Carries one system message. MessageDb.addNewSystemMessage keys its recent row on pmid plus the
 * action the caller passes. It copies title into both the row's title and its name, sets hxfrom to
 * "0", and copies the remaining fields one for one.
 */
package com.valvivo.kindergaten.bean;

/**
 * 系统消息
 */
public class MessageSystems extends EntityBase {
	/**
	 * Part of the recent-row key. A repeated pmid with the same action updates the existing row
	 * instead of adding a new one.
	 */
	private int pmid;
	private int action;
	private int fromid;
	private String title;
	private String content;
	private String url;
	private String avatar;
	private String date;

	public int getPmid() {
		return pmid;
	}

	public void setPmid(int pmid) {
		this.pmid = pmid;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getFromid() {
		return fromid;
	}

	public void setFromid(int fromid) {
		this.fromid = fromid;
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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
