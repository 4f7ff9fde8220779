/*
 * Builds the two form fields an UpYun form upload needs: a Base64 JSON policy and an MD5
 * signature.
 */
package com.valvivo.kindergaten.upyun;

import android.util.Base64;

import com.valvivo.kindergaten.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * 又拍云表单上传的 policy 和签名
 */
public class UpYunUtils {

	/** policy：bucket、保存路径和过期时间（秒后），JSON 的 Base64 */
	public static String makePolicy(String saveKey, long expiration, String bucket) throws UpYunException {
		// An empty saveKey passes this check; only a null one is rejected, while bucket must also
		// be non-empty.
		if (saveKey == null || bucket == null || bucket.length() == 0) {
			throw new UpYunException("saveKey or bucket is empty");
		}
		try {
			JSONObject policy = new JSONObject();
			policy.put("bucket", bucket);
			policy.put("save-key", saveKey);
			// The expiration is absolute Unix seconds, the current time plus the offset, so 600
			// means ten minutes from now.
			policy.put("expiration", System.currentTimeMillis() / 1000 + expiration);
			// NO_WRAP leaves out line breaks, so the encoded policy is one unbroken string.
			return Base64.encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		} catch (JSONException e) {
			throw new UpYunException(e.getMessage());
		}
	}

	/** 签名：policy + "&" + 表单密钥 的 MD5 */
	public static String signature(String source) {
		return AppUtils.Md5(source);
	}
}
