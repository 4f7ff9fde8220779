/*
 * Bundles a card number, a student id and an attendance time for one upload, as public fields of a
 * Serializable entity.
 */
package com.valvivo.kindergaten.bean;

import java.io.Serializable;

/**
 * 学生一般上传
 * 
 *
 */
public class UploadNormal extends EntityBase implements Serializable {

	public String cardno; // 卡号
	public int uid; // 学生Id
	public String activ_time; // 考勤时间
}
