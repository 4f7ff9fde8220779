/*
 * Records one card: its number, the owning user id, a usest state and an activation time kept as
 * text. It is Serializable and carries the inherited row id. usest is stored unchecked, so values
 * other than 0 and 1 pass through.
 */
package com.valvivo.kindergaten.bean;

import java.io.Serializable;

/**
 * 晨检卡：usest 1 正常使用，0 已挂失
 */
public class MorningCard extends EntityBase implements Serializable {
	private String cardno;
	private int uid;
	private int usest;
	private String activ_time;

	public String getCardno() {
		return cardno;
	}

	public void setCardno(String cardno) {
		this.cardno = cardno;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getUsest() {
		return usest;
	}

	public void setUsest(int usest) {
		this.usest = usest;
	}

	public String getActiv_time() {
		return activ_time;
	}

	public void setActiv_time(String activ_time) {
		this.activ_time = activ_time;
	}
}
