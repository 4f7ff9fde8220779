/*
 * Four shared mutable lists hold the names and ids picked on the class and role selection screens,
 * kept as static state across screens.
 */
package com.valvivo.kindergaten.util;

import java.util.ArrayList;

/**
 * 全局常量：班级、角色选择页勾选的名称和id
 */
public class AppConstants {
	public static ArrayList<String> checkClassList = new ArrayList<String>();
	public static ArrayList<String> checkCidList = new ArrayList<String>();
	public static ArrayList<String> checkRoleNmaeList = new ArrayList<String>();
	public static ArrayList<String> checkRoleidList = new ArrayList<String>();
}
