/*
 * Describes one child's leave record: user id, class id and class name, nickname, avatar, the date
 * as text, and the isLeave code. It does not extend EntityBase, so it has no row id. The public
 * is_left flag is read and written directly as a field rather than through an accessor, and
 * nothing in the class links its value to isLeave.
 */
package com.valvivo.kindergaten.bean;

/**
 * 离园的小朋友：isLeave 1 已离园，date 离园时间
 */
public class LeaveSchoolBean {
	/** 已离园 */
	public boolean is_left;
	private int uid;
	private int cid;
	private String nick;
	private String cname;
	private String avatar;
	private String date;
	private int isLeave;

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getCname() {
		return cname;
	}

	public void setCname(String cname) {
		this.cname = cname;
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

	public int getIsLeave() {
		return isLeave;
	}

	public void setIsLeave(int isLeave) {
		this.isLeave = isLeave;
	}
}
