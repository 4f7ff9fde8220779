// Stand-in for the UpYun SDK (not served by any registry): the form upload's policy (base64 of
// its JSON parameters) and signature (MD5 of policy, "&" and the form secret).
package com.upyun.library.utils;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

public class UpYunUtils {

    public static String getPolicy(Map<String, Object> params) {
        return Base64.encodeToString(new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String getSignature(String policy, String passcode) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest((policy + "&" + passcode).getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
