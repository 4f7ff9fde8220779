/*
 * Application subclass that stores itself in a static field when created, so other code can reach
 * it through getInstance and getContext. At startup it sets up the image loader with default
 * settings, unpacks bundled or downloaded H5 resource packages, and starts the download and upload
 * services. Static fields hold state that screens share: the upload token, the upload source, the
 * recording flag and the selected image paths. Instance methods read the account from AppServer,
 * read the main gateway from preferences, and hand out one lazily created Contacts.
 */
package com.valvivo.kindergaten;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.bean.Contacts;
import com.valvivo.kindergaten.download.task.DownLoadService;
import com.valvivo.kindergaten.upload.task.UpLoadNormalService;
import com.valvivo.kindergaten.miaoqu.resourcemanager.ResourceManagerHelper;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.util.AppConfig;
import com.valvivo.kindergaten.util.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局应用程序类
 */
public class AppContext extends Application {
	private static AppContext instance;

	/** 七牛上传token */
	public static String QN_TOKEN = "";
	/** 上传来源：comment、redbag、post */
	public static String uploadFrom = "";
	/** 趣拍录制是否可用 */
	public static boolean isQupaiOk = false;
	/** 选中的图片 */
	public static List<String> imgPathList = new ArrayList<String>();

	private Contacts contacts;

	public static AppContext getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before the services are started below, so code that runs in them can already
		// call getInstance.
		instance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// 解压随包或已下载的H5资源包
		ResourceManagerHelper resourceManagerHelper = new ResourceManagerHelper();
		resourceManagerHelper.setOnHandleResourceListener(this, null);
		resourceManagerHelper.handleResource();
		startService(new Intent(this, DownLoadService.class));
		startService(new Intent(this, UpLoadNormalService.class));
	}

	public static Context getContext() {
		return instance.getApplicationContext();
	}

	/** 当前主网关：请求切换过的网关存在 maingateway */
	public String getMainGateWay() {
		// Falls back to the first entry of AppConfig.sgs_MainUrl while nothing has been saved
		// under maingateway.
		return SharedPreferencesHelper.getInstance(this).getString("maingateway", AppConfig.sgs_MainUrl.get(0));
	}

	public AccountInfo getAccountInfo() {
		return AppServer.getInstance().getAccountInfo();
	}

	public Contacts getContacts() {
		// Built on first use so callers never receive null; if setContacts is given null, the next
		// call builds a fresh empty one.
		if (contacts == null) {
			contacts = new Contacts();
		}
		return contacts;
	}

	public void setContacts(Contacts contacts) {
		this.contacts = contacts;
	}
}
