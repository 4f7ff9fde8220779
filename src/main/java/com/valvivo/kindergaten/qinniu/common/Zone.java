/*
 * Holds one shared Qiniu upload zone, assigned by AppConfig.setServer.
 */
package com.valvivo.kindergaten.qinniu.common;

/**
 * 七牛上传区域：zone0 为设置里的上传地址（AppConfig.setServer 设置）
 */
public class Zone {
	public static com.qiniu.android.common.Zone zone0;
}
