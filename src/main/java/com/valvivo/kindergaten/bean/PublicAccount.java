/*
 * Holds one public account's profile: publicid, name, avatar, description and an isfirstlook int,
 * plus the inherited row id. Contacts keeps these in its publics list. MessagePublicAccount
 * carries a publicid field of the same name, which MessageDb stores as fromId on action-1 recent
 * rows.
 */
package com.valvivo.kindergaten.bean;

/**
 * 公众号
 */
public class PublicAccount extends EntityBase {
	private int publicid;
	private String name;
	private String avatar;
	private String desc;
	private int isfirstlook;

	public int getPublicid() {
		return publicid;
	}

	public void setPublicid(int publicid) {
		this.publicid = publicid;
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

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getIsfirstlook() {
		return isfirstlook;
	}

	public void setIsfirstlook(int isfirstlook) {
		this.isfirstlook = isfirstlook;
	}
}
