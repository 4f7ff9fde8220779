/*
 * Holds one post name, mapped by xUtils annotations to the post_name column of the Post table,
 * with an empty constructor and a plain getter and setter.
 */
package com.valvivo.kindergaten.bean;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 
 * 类描述：行政岗位
 * 
 */
@Table(name = "Post")
public class Post extends EntityBase {

	@Column(column = "post_name")
	String post_name;

	public Post() {

	}

	public void setPost_name(String post_name) {
		this.post_name = post_name;
	}

	public String getPost_name() {
		return post_name;
	}
}
