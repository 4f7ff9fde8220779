/*
 * Picks the label for a recent chat: its name when that holds non-blank text, otherwise its title,
 * or an empty string when the title is null.
 */
package com.valvivo.kindergaten.util;

import com.valvivo.kindergaten.bean.MessageRecent;

/**
 * 聊天对象的称呼
 */
public class HuanxinController {

	public static String getRelationNameByRecent(MessageRecent recent) {
		if (!StringUtils.isEmptyString(recent.getName())) {
			return recent.getName();
		}
		return recent.getTitle() == null ? "" : recent.getTitle();
	}
}
