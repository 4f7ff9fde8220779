/*
 * Groups the address-book lists: teachers, classes, public accounts, their message subtypes and
 * friends. Each list starts null, and each setter keeps the reference passed in, so the getter
 * hands back that same list. Callers must check for null before iterating a part that was never
 * set.
 */
package com.valvivo.kindergaten.bean;

import java.util.List;

/**
 * 通讯录
 */
public class Contacts {
	private List<Teacher> teachers;
	private List<Classe> classes;
	private List<PublicAccount> publics;
	private List<Msgtypes> msgtypes;
	private List<Friend> friends;

	public List<Teacher> getTeachers() {
		return teachers;
	}

	public void setTeachers(List<Teacher> teachers) {
		this.teachers = teachers;
	}

	public List<Classe> getClasses() {
		return classes;
	}

	public void setClasses(List<Classe> classes) {
		this.classes = classes;
	}

	public List<PublicAccount> getPublics() {
		return publics;
	}

	public void setPublics(List<PublicAccount> publics) {
		this.publics = publics;
	}

	public List<Msgtypes> getMsgtypes() {
		return msgtypes;
	}

	public void setMsgtypes(List<Msgtypes> msgtypes) {
		this.msgtypes = msgtypes;
	}

	public List<Friend> getFriends() {
		return friends;
	}

	public void setFriends(List<Friend> friends) {
		this.friends = friends;
	}
}
