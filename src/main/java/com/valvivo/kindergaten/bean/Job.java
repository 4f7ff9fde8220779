/*
 * Holds a job title string alongside the inherited integer row id.
 */
package com.valvivo.kindergaten.bean;

/**
 * 职务
 */
public class Job extends EntityBase {
	private String job_name;

	public String getJob_name() {
		return job_name;
	}

	public void setJob_name(String job_name) {
		this.job_name = job_name;
	}
}
