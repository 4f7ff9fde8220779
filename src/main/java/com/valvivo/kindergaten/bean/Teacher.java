/*
 * Holds one teacher entry for the address book: user id, real name, avatar and telephone, plus the
 * inherited row id. Contacts keeps these in its teachers list. The setters store values unchecked,
 * including null strings.
 */
package com.valvivo.kindergaten.bean;

/**
 * 教师
 */
public class Teacher extends EntityBase {
	private int uid;
	private String realname;
	private String avatar;
	private String telephone;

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

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}
}
