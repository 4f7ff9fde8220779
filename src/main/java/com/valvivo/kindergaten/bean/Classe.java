/*
 * Pairs a class id with its name. It is Serializable and is the element type of the class list in
 * Contacts.
 */
package com.valvivo.kindergaten.bean;

import java.io.Serializable;

/**
 * 班级
 */
public class Classe extends EntityBase implements Serializable {
	private int cid;
	private String cname;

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
}
