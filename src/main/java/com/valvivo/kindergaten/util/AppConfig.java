package com.valvivo.kindergaten.util;

import android.os.Environment;

import com.qiniu.android.common.FixedZone;
import com.upyun.library.common.UploadEngine;
import com.valvivo.kindergaten.qinniu.common.Zone;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置：the settings. Every host that the app talks to is read from here; setServer points them all
 * at one server (the system property "kindergaten.server" gives the first one).
 */
public class AppConfig {

	/** 主网关，第一个为默认 */
	public static List<String> sgs_MainUrl = new ArrayList<String>();
	/** 错误日志 */
	public static String ERROR_LOG_URL;
	/** 晨检接口（离园播报） */
	public static String MC_URL;
	/** 视频地址前缀：cdn、cc、视频主机、七牛 */
	public static String VIDEO_CDN_URL;
	public static String VIDEO_CC_URL;
	public static String VIDEO_HOST_URL;
	public static String QINIU_VIDEO_URL;
	/** cc视频上传 */
	public static String CC_UPLOAD_URL;
	/** 七牛：上传token服务 */
	public static String QINIU_TOKEN_URL;
	/** 又拍云：表单上传地址、图片地址、空间、表单密钥，policy 有效秒数 */
	public static String UPYUN_URL;
	public static String UPYUN_IMAGE_URL;
	public static String UPYUN_BUCKET = "kindergaten-img";
	public static String UPYUN_FORM_KEY = "upyun-form-secret";
	/** 图片地址为 "http://" + 空间 + 后缀 + 路径 */
	public static String UPYUN_URL_SUFFIX;
	public static final long EXPIRATION = 600;
	/** 发帖图片压缩后的临时目录 */
	public static final String SQUARE_IMAGE_COMPRESS = Environment.getExternalStorageDirectory() + "/kindergaten/compress/";
	/** 升级页面 */
	public static String UPDATE_URL;

	public static final String MAIN_MENU_IMG = Environment.getExternalStorageDirectory() + "/kindergaten/menuimg/";
	/** H5资源包，首页菜单从 <sd>/resource/ 打开 */
	public static final String DIR_ROOT_CZPG = Environment.getExternalStorageDirectory() + "/resource";

	static {
		setServer(System.getProperty("kindergaten.server", "http://127.0.0.1:8080/"));
	}

	/** Points every host at the server at base, such as "http://127.0.0.1:8080/". */
	public static void setServer(String base) {
		sgs_MainUrl = new ArrayList<String>();
		sgs_MainUrl.add(base + "gw/");
		ERROR_LOG_URL = base + "LogLaunchApi/ErrorServlet";
		UPDATE_URL = base + "update/";
		MC_URL = base + "mc/";
		VIDEO_CDN_URL = base + "files/";
		VIDEO_CC_URL = base + "files/";
		VIDEO_HOST_URL = base + "files/";
		QINIU_VIDEO_URL = base + "files/";
		CC_UPLOAD_URL = base + "cc/upload";
		QINIU_TOKEN_URL = base + "qiniu/token";
		Zone.zone0 = new FixedZone(new String[]{base.replaceFirst("^https?://", "").replaceAll("/$", "")});
		UPYUN_URL = base + "upyun/";
		UPYUN_IMAGE_URL = base + "files/";
		UploadEngine.apiHost = UPYUN_URL;
		// The bucket stands before the suffix in "http://" + bucket + suffix: as the url's user part, so the url reaches base.
		UPYUN_URL_SUFFIX = "@" + base.replaceFirst("^https?://", "").replaceAll("/$", "") + "/files/" + UPYUN_BUCKET;
	}
}
