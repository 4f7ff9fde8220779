/*
 * Holds one class video's ids, title, cover address, date text and a videotype code, and carries
 * no row id. How filename is read depends on videotype. Nothing in the class ties the two
 * together, so callers must set them consistently.
 */
package com.valvivo.kindergaten.bean;

/**
 * 班级视频：videotype 2 为cc视频（filename 为视频id），3 为七牛视频（filename 为地址）
 */
public class VideoBean {
	private String videoid;
	private String filename;
	private String title;
	/**
	 * Cover address. CcVideoMapping holds the same pairing of videoid and imgurl.
	 */
	private String imgurl;
	private String date;
	private int videotype;

	public String getVideoid() {
		return videoid;
	}

	public void setVideoid(String videoid) {
		this.videoid = videoid;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getVideotype() {
		return videotype;
	}

	public void setVideotype(int videotype) {
		this.videotype = videotype;
	}
}
