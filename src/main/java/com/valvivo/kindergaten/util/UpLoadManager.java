/*
 * Holds a single static boolean upload flag, shared app-wide, that starts false.
 */
package com.valvivo.kindergaten.util;

public class UpLoadManager {
	public static boolean isupload = false;

}
