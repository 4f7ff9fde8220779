/*
 * Holds one friends-list entry: user id, real name, avatar and an hxid string, plus the inherited
 * row id. It is the element type of the friend list in Contacts, and its setters store values
 * unchecked.
 */
package com.valvivo.kindergaten.bean;

/**
 * 好友
 */
public class Friend extends EntityBase {
	private int uid;
	private String realname;
	private String avatar;
	private String hxid;

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getHxid() {
		return hxid;
	}

	public void setHxid(String hxid) {
		this.hxid = hxid;
	}
}
