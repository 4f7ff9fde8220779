/*
 * Pairs a role id with its name, on top of the inherited row id. It is Serializable, and its
 * setters store values unchecked.
 */
package com.valvivo.kindergaten.bean;

import java.io.Serializable;

/**
 * 角色
 */
public class Role extends EntityBase implements Serializable {
	private int role_id;
	private String role_name;

	public int getRole_id() {
		return role_id;
	}

	public void setRole_id(int role_id) {
		this.role_id = role_id;
	}

	public String getRole_name() {
		return role_name;
	}

	public void setRole_name(String role_name) {
		this.role_name = role_name;
	}
}
