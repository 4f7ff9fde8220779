/*
 * Holds push state in static fields and chooses a push channel from the device brand. Both
 * branches of connect register with Xiaomi push, and both leave brand as "xiaomi".
 */
package com.valvivo.Push;

import android.app.Activity;
import android.os.Build;

import com.valvivo.Push.Xiaomi.MiPushAgent;
import com.valvivo.kindergaten.AppContext;

public class YeyPushManager {
	public static boolean is_in_splash =  false;
	public static boolean is_in_login = false;
	public static boolean is_logined = false;
	static public String brand ="xiaomi";
	static public String client_id = "";

	/**
	 * Returns "xiaomi" before connect runs and after it, since both branches of connect set that
	 * value.
	 */
	public static String getPushBrand(){
		return brand;
	}

	public void connect(Activity activity){

		// Concatenating with "" turns a null BRAND into "null" instead of throwing in toLowerCase.
		brand = "" + android.os.Build.BRAND;
			brand = brand.toLowerCase();
		if(brand.equals("xiaomi"))
		{
			brand = "xiaomi";

			MiPushAgent.getInstance().connect(AppContext.getInstance());
		}
		else{
            MiPushAgent.getInstance().connect(AppContext.getInstance());
			brand = "xiaomi";
		}
	}
}
