/*
 * Records a user action only by logging it as action:value.
 */
package com.valvivo.kindergaten.util;

/**
 * 用户行为统计
 */
public class ActionUtil {

	public static void saveAction(String action, String value) {
		UtilsLog.i("ActionUtil", action + ":" + value);
	}
}
