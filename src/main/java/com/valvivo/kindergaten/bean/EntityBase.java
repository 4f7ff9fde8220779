/*
 * Gives every subclass an int id. MessageDb saves a public-account message only while this id is
 * 0, the int default.
 */
package com.valvivo.kindergaten.bean;

import java.io.Serializable;

/**
 * 数据库实体基类：id 为主键
 */
public class EntityBase implements Serializable {
	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
