/*
 * Carries one public-account message and is also stored as a row of its own.
 * MessageDb.updateNewsPublicAccounts fills toId with the current uid when it is 0. It saves the
 * message only while the inherited id is 0, then folds it into the MessageRecent row keyed by
 * publicid and typeid.
 */
package com.valvivo.kindergaten.bean;

/**
 * 公众号消息
 */
public class MessagePublicAccount extends EntityBase {
	private int pmid;
	/**
	 * Together with typeid, this picks the recent row. Two messages from the same account but with
	 * different typeid values land in separate rows.
	 */
	private int publicid;
	private int typeid;
	private int action;
	/**
	 * 0 means unset, and MessageDb replaces it with the current uid before saving.
	 */
	private int toId;
	private String name;
	private String avatar;
	private String title;
	private String content;
	private String url;
	private String date;

	public int getPmid() {
		return pmid;
	}

	public void setPmid(int pmid) {
		this.pmid = pmid;
	}

	public int getPublicid() {
		return publicid;
	}

	public void setPublicid(int publicid) {
		this.publicid = publicid;
	}

	public int getTypeid() {
		return typeid;
	}

	public void setTypeid(int typeid) {
		this.typeid = typeid;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getToId() {
		return toId;
	}

	public void setToId(int toId) {
		this.toId = toId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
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

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
