/*
 * Stores one education-level name, mapped by xUtils annotations to the education_name column of
 * the Education table, and is Serializable for Java serialization.
 */
package com.valvivo.kindergaten.bean;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * 
 * 类描述：文化程度信息
 */
@Table(name = "Education")
public class Education extends EntityBase implements Serializable {

	@Column(column = "education_name")
	String education_name;

	public void setEducation_name(String education_name) {
		this.education_name = education_name;
	}

	public String getEducation_name() {
		return education_name;
	}

}
