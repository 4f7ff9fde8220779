/*
 * Builds a signed parameter map for the pub/geth5update request on the main gateway, sends it
 * through AppServer, and passes the outcome to a listener. When the state code is 0, the response
 * string is parsed by Gson into a VersionInfoEntity. For any other code the listener gets a null
 * entity. The result reaches the caller through the callback, not as a return value.
 */
package com.valvivo.kindergaten.miaoqu.resourcemanager.loading;

import com.google.gson.Gson;
import com.valvivo.kindergaten.net.OnAppRequestListener;
import com.valvivo.core.net.OnSendRequestListener;
import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.miaoqu.resourcemanager.entity.VersionInfoEntity;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.util.AppUtils;
import com.valvivo.kindergaten.util.UtilsLog;

import java.util.HashMap;

public class LoadingViewModel {

    private static String TAG = "LoadingViewModel";



    public static void geth5update(String module, final OnAppRequestListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();

        AccountInfo accountInfo = AppServer.getInstance().getAccountInfo();

        // accountInfo is read without a null check, so an account must be set before this call;
        // the empty-string prefix turns the uid into text.
        String uid = "" + accountInfo.getUid();

        String cid = "" + accountInfo.getCid();

        params.put("uid", uid);
        params.put("cid", cid);

        String time = "" + System.currentTimeMillis();
        params.put("time", time);
        params.put("token", "token");
        params.put("deviceid", AppUtils.getDeviceId(AppContext.getInstance()));
        params.put("appver", AppUtils.getVersionName());
        params.put("client", "1");

        params.put("module", module);

        params.put("timestamp", "API_SALT_PLACEHOLDER");

        // request signature: MD5 of uid followed by the salt
        StringBuffer sb = new StringBuffer();
        sb.append(uid).append("API_SALT_PLACEHOLDER");
        // The key hashes the same uid string sent under "uid", so the two values must be built
        // from one source.
        params.put("key", AppUtils.Md5(sb.toString()));

        // The path is appended with no separator, so any slash has to come from the gateway
        // string.
        String url = AppContext.getInstance().getMainGateWay() + "pub/geth5update";
        AppServer.interfaceLog(params, url);
        AppServer.getInstance(AppContext.getInstance()).sendLiteHttpRequestString(params, url, new OnSendRequestListener() {
            @Override
            public void onSendRequest(int stateCode, String errorMsg, String resposeStr) {
                VersionInfoEntity entity = null;
                // Only code 0 is parsed. Malformed JSON would make Gson throw here, and a field
                // missing from the JSON keeps its default, such as 0 for version.
                if (stateCode == 0) {
                    UtilsLog.e(TAG, "geth5update success");
                    Gson gson = new Gson();
                    entity = gson.fromJson(resposeStr, VersionInfoEntity.class);
                } else {
                    UtilsLog.e(TAG, "geth5update fail");
                }
                // With a null listener the result is dropped after logging.
                if (listener != null)
                    listener.onAppRequest(stateCode, errorMsg, entity);
            }

        });
    }
}
