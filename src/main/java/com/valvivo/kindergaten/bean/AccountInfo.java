/*
 * Holds the signed-in account's identity and class binding as one serializable value. Setters
 * store values unchecked, so the ints start at 0 and the strings at null until filled. MessageDb
 * reads getUid from the instance held by AppContext to scope every recent-message row to the
 * current account.
 */
package com.valvivo.kindergaten.bean;

import java.io.Serializable;

/**
 * 当前登录帐号
 */
public class AccountInfo implements Serializable {
	/**
	 * MessageDb writes this value into MessageRecent.toId and MessagePublicAccount.toId on each
	 * call, so changing it mid-session sends later lookups to another account's rows.
	 */
	private int uid;
	private String account;
	private int kid;
	private int cid;
	private String cname;
	private int role;
	private int relationship;
	private String realname;
	private String bindingphone;

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public int getKid() {
		return kid;
	}

	public void setKid(int kid) {
		this.kid = kid;
	}

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public String getCname() {
		return cname;
	}

	public void setCname(String cname) {
		this.cname = cname;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public int getRelationship() {
		return relationship;
	}

	public void setRelationship(int relationship) {
		this.relationship = relationship;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getBindingphone() {
		return bindingphone;
	}

	public void setBindingphone(String bindingphone) {
		this.bindingphone = bindingphone;
	}
}
