/*
 * Holds one child's user id, real name, avatar and class id, with the inherited id as row key. The
 * setters accept any value, including 0 and null.
 */
package com.valvivo.kindergaten.bean;

/**
 * 小朋友
 */
public class Children extends EntityBase {
	private int uid;
	private String realname;
	private String avatar;
	private int cid;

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

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}
}
