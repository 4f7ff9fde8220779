/*
 * Callback given the object key, response info and JSON body once an upload finishes.
 */
package com.valvivo.kindergaten.qinniu.storage;

import com.valvivo.kindergaten.qinniu.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {

	void complete(String key, ResponseInfo respInfo, JSONObject response);
}
