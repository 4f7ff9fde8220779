/*
 * Sends a multipart form POST with OkHttp and reads the reply as a JSON object, reporting the
 * outcome through public fields as well as a boolean. A caller passes a map of form fields to
 * post. On false it reads error for a user-facing message and internal_error for a diagnostic, and
 * the two down flags tell a transport failure apart from an empty or unparseable reply. On true it
 * reads the raw result, the parsed dict_result, and the code and info taken from it. genKey builds
 * a salted MD5 signature from string parts.
 */
package com.valvivo.kindergaten.SceneUtls;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valvivo.kindergaten.util.AppUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetService{
	public String error = "";
	public String internal_error = "";

	public boolean is_net_down;
	public boolean is_service_down;

	public String result = null;

	public boolean post(String url, HashMap<String, String> dict) {
		boolean res = false;
		
		// Runs only once: every branch ends in break, so the loop only gives a block to jump out
		// of to the single return.
		do {
			if (url == null || url.length() == 0) {
				error = "url为空";
				break;
			}

			// res turns true here and each failure below sets it back to false, so true survives
			// only when the reply passes every check.
			res = true;
			OkHttpClient client = new OkHttpClient.Builder()
					.connectTimeout(30, TimeUnit.SECONDS)
					.readTimeout(30, TimeUnit.SECONDS)
					.writeTimeout(30, TimeUnit.SECONDS)
					.followRedirects(true)
					.build();
			
			MultipartBody.Builder builder = new MultipartBody.Builder();
			builder.setType(MultipartBody.FORM);
			
			if (dict != null) {
				Iterator<Map.Entry<String, String>> iter = dict.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					String key = entry.getKey();
					String val = entry.getValue();

					builder.addFormDataPart(key, val);

					Log.i("nets", "param: " + key + " = " + val);
				}
			}
			
			MultipartBody body = builder.build();
			
			Request request = new Request.Builder()
	                //增加header的x-upyun-api-version参数值
	                .addHeader("x-upyun-api-version", "2")
	                .url(url)
	                .post(body)
	                .build();
			
			Log.i("nets", "request url: " + url);
			
			Response response = null;
			try {
				response = client.newCall(request).execute();

				// Any status outside 200–299 counts as network down, not service down.
				if (!response.isSuccessful()) {
			    	Log.i("nets", "post fail: " + response.body().string()); // read, so the body is closed
			    	res = false;
					is_net_down = true;
					error = "网络不给力，检查网络设置";
					internal_error = "net call fail";
					break;
			    }

				result = response.body().string();
		    	Log.i("nets", "post success: " + result);

				if (result == null || result.length() == 0) {
					res = false;
					is_service_down = true;
					error = "服务维护中";
					internal_error = "net result is null";
					break;
				}

				Gson gson = new Gson();
				// Gson stores JSON numbers in an untyped map as Double, so code is cast to Double
				// and truncated, for example 0.0 becomes 0.
				Type type = new TypeToken<HashMap<String, Object>>(){}.getType();  
				dict_result = gson.fromJson(result, type);
				if (dict_result == null) {
					res = false;
					is_service_down = true;
					error = "服务维护中";
					internal_error = "net dict is null";
					break;
				}
				
				// A reply without a code key leaves code at its current value, which is 0 on a new
				// instance.
				if (dict_result.containsKey("code")) {
					Double dcode = (Double)dict_result.get("code");
					code = dcode.intValue();
				}

				if (dict_result.containsKey("info")) {
					info = (String)dict_result.get("info");
				}
								
				// A nonzero code makes the server's info text both the user message and the
				// diagnostic.
				if (code != 0) {
					res = false;
					error = info;
					internal_error = info;
					break;
				}
				
				Log.i("nets", String.format("code: %d, info: %s", code, info));
				break;
			} catch (Exception e) {
				Log.i("nets", "post fail: " + e.getMessage());
				res = false;
				is_net_down = true;
				error = "网络不给力，检查网络设置";
				internal_error = e.getMessage();
				break;
			}
		} while(true);
		
		return res;
	}

	public HashMap<String, Object> dict_result;

	public int code;
	public String info;

	/**
	 * Concatenates the parts in the order given, appends the fixed salt constant and hashes the
	 * whole through AppUtils.Md5, so genKey("a", "b") hashes "ab" followed by the salt.
	 */
	public String genKey(String ...params) {
		StringBuilder sb = new StringBuilder();

		for (String param : params) {
			sb.append(param);
		}

		sb.append("YOUR_SIGN_SALT");

		String key = AppUtils.Md5(sb.toString());

		return key;
	}

}
