/*
 * One process-wide HashMap from string keys to objects, used by screens to pass values to each
 * other; getSession returns the same instance every time, so an entry stays until it is removed or
 * the process ends.
 */
package com.valvivo.kindergaten.util;

import java.util.HashMap;

/**
 * 页面之间传值
 */
public class Session extends HashMap<String, Object> {
	private static final Session session = new Session();

	public static Session getSession() {
		return session;
	}
}
