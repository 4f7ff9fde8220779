/*
 * Holds a class's id and name, a map of all its children, a map of the children who have left, and
 * two counters. The counters are stored apart from the maps and are not derived from them. The two
 * maps are public and mutable, so callers fill them directly.
 */
package com.valvivo.kindergaten.adapter.leaveschool;

import com.valvivo.kindergaten.bean.LeaveSchoolBean;

import java.util.HashMap;

/**
 * 班级的离园情况：全班小朋友和已离园的小朋友，按 uid
 */
public class LeaveSchoolClassBean {
	public HashMap<Integer, LeaveSchoolBean> dict_children = new HashMap<Integer, LeaveSchoolBean>();
	public HashMap<Integer, LeaveSchoolBean> dict_children_left = new HashMap<Integer, LeaveSchoolBean>();
	private int cid;
	private String cname;
	private int hasLeavedCount;
	private int noLeavedCount;

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public String getCname() {
		return cname;
	}

	public void setCname(String cname) {
		this.cname = cname;
	}

	public int getHasLeavedCount() {
		return hasLeavedCount;
	}

	public void setHasLeavedCount(int hasLeavedCount) {
		this.hasLeavedCount = hasLeavedCount;
	}

	public int getNoLeavedCount() {
		return noLeavedCount;
	}

	public void setNoLeavedCount(int noLeavedCount) {
		this.noLeavedCount = noLeavedCount;
	}

	/**
	 * Only raises hasLeavedCount by one; noLeavedCount and both maps stay as they were, so a
	 * caller moving a child must update those itself.
	 */
	public void IncLeftCount() {
		hasLeavedCount++;
	}
}
