/*
 * Describes one message subtype under a public account: the owning publicid, the typeid, a display
 * name, an avatar and a description. Contacts holds these in its msgtypes list. publicid and
 * typeid are the same two fields that MessageDb reads from MessagePublicAccount to key recent
 * rows.
 */
package com.valvivo.kindergaten.bean;

/**
 * 公众号消息子分类
 */
public class Msgtypes extends EntityBase {
	private int publicid;
	private int typeid;
	private String typename;
	private String avatar;
	private String desc;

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

	public String getTypename() {
		return typename;
	}

	public void setTypename(String typename) {
		this.typename = typename;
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
}
