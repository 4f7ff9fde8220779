/*
 * Holds one search hit as display text only: avatar, nickname and job. Unlike most beans here it
 * has no id, so hits cannot be told apart by key.
 */
package com.valvivo.kindergaten.bean;

/**
 * 搜索结果：幼儿园的人
 */
public class Items {
	private String avatar;
	private String nickname;
	private String job;

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
	}
}
