/*
 * Carries one friend message as received. MessageDb.updateNewsFriends copies it into the
 * MessageRecent row keyed by hxfrom, mapping nick to name and fromid to fromId. Two chats with the
 * same hxfrom therefore share one row, and the later one overwrites that row's content, date and
 * pmid.
 */
package com.valvivo.kindergaten.bean;

/**
 * 好友消息
 */
public class Chat extends EntityBase {
	private int pmid;
	private int fromid;
	private String hxfrom;
	private String hxto;
	private String nick;
	private String avatar;
	private String content;
	/**
	 * Kept as text, and MessageDb copies it to MessageRecent unparsed.
	 */
	private String date;

	public int getPmid() {
		return pmid;
	}

	public void setPmid(int pmid) {
		this.pmid = pmid;
	}

	public int getFromid() {
		return fromid;
	}

	public void setFromid(int fromid) {
		this.fromid = fromid;
	}

	public String getHxfrom() {
		return hxfrom;
	}

	public void setHxfrom(String hxfrom) {
		this.hxfrom = hxfrom;
	}

	public String getHxto() {
		return hxto;
	}

	public void setHxto(String hxto) {
		this.hxto = hxto;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
