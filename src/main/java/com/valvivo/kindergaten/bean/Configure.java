/*
 * Groups six lists of reference records into one object: departments, classes, jobs, posts, roles
 * and education levels. The xUtils Table annotation maps the class to the Configure table, and it
 * inherits whatever EntityBase supplies. Each list is a public field with a plain getter and
 * setter, so callers may read or replace a list either way. The setters store the reference they
 * are given, so a caller that later edits its list also changes what this object holds.
 */
package com.valvivo.kindergaten.bean;

import com.lidroid.xutils.db.annotation.Table;

import java.util.List;

/**
 * 
 * 类描述：配置信息
 * 
 */
@Table(name = "Configure")
public class Configure extends EntityBase {

	public List<Department> deptList; // 部门列表
	public List<Classe> classList;// 班级列表
	public List<Job> jobList;// 岗位列表
	public List<Post> postList;// 职务列表
	public List<Role> roleList; // 角色列表
	public List<Education> educationList; // 文化程度列表

	public Configure() {
		super();
	}

	public void setDeptList(List<Department> deptList) {
		this.deptList = deptList;
	}

	public void setClassList(List<Classe> classList) {
		this.classList = classList;
	}

	public void setJobList(List<Job> jobList) {
		this.jobList = jobList;
	}

	public void setPostList(List<Post> postList) {
		this.postList = postList;
	}

	public void setRoleList(List<Role> roleList) {
		this.roleList = roleList;
	}

	public void setEducationList(List<Education> educationList) {
		this.educationList = educationList;
	}

	public List<Department> getDeptList() {
		return deptList;
	}

	public List<Classe> getClassList() {
		return classList;
	}

	public List<Job> getJobList() {
		return jobList;
	}

	public List<Post> getPostList() {
		return postList;
	}

	public List<Role> getRoleList() {
		return roleList;
	}

	public List<Education> getEducationList() {
		return educationList;
	}

}
