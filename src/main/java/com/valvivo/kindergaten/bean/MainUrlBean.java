/*
 * Holds the address for the send-notice feature, plus the inherited row id.
 */
package com.valvivo.kindergaten.bean;

/**
 * APP功能URL
 */
public class MainUrlBean extends EntityBase {
	private String send_notice_url;

	public String getSend_notice_url() {
		return send_notice_url;
	}

	public void setSend_notice_url(String send_notice_url) {
		this.send_notice_url = send_notice_url;
	}
}
