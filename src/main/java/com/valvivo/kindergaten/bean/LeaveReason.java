/*
 * Carries a leave code and its reason text as public string fields with getters and setters;
 * unlike some sibling beans it has no table annotation, and it is Serializable.
 */
package com.valvivo.kindergaten.bean;

import java.io.Serializable;

public class LeaveReason extends EntityBase implements Serializable{

	public LeaveReason(){
		
	}
	public String leavecode;
	public String leave_reason;
	
	public void setLeavecode(String leavecode) {
		this.leavecode = leavecode;
	}
	public void setLeave_reason(String leave_reason) {
		this.leave_reason = leave_reason;
	}
	public String getLeavecode() {
		return leavecode;
	}
	public String getLeave_reason() {
		return leave_reason;
	}
	
	
}
