/*
 * Checked exception carrying only a message, thrown for UpYun policy and upload errors.
 */
package com.valvivo.kindergaten.upyun;

/**
 * 又拍云参数错误
 */
public class UpYunException extends Exception {
	public UpYunException(String message) {
		super(message);
	}
}
