/*
 * Pairs a video id with its cover image address. As an EntityBase it also carries the integer id
 * used as the row key.
 */
package com.valvivo.kindergaten.bean;

/**
 * cc视频的封面地址缓存
 */
public class CcVideoMapping extends EntityBase {
	private String videoid;
	private String imgurl;

	public String getVideoid() {
		return videoid;
	}

	public void setVideoid(String videoid) {
		this.videoid = videoid;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}
}
