/*
 * Callback handed the response info and parsed JSON body when a request finishes.
 */
package com.valvivo.kindergaten.qinniu.http;

import org.json.JSONObject;

public interface CompletionHandler {

	void complete(ResponseInfo info, JSONObject response);
}
