/*
 * Pairs a department id with its name, on top of the inherited row id. The setters store values
 * unchecked.
 */
package com.valvivo.kindergaten.bean;

/**
 * 部门
 */
public class Department extends EntityBase {
	private int did;
	private String dname;

	public int getDid() {
		return did;
	}

	public void setDid(int did) {
		this.did = did;
	}

	public String getDname() {
		return dname;
	}

	public void setDname(String dname) {
		this.dname = dname;
	}
}
