// Stand-in for the litesuits http client (not served by any registry): what receives a response.
package com.litesuits.http.response.handler;

import com.litesuits.http.response.Response;

public abstract class HttpResponseHandler {
    public abstract void handleResponse(Response res);
}
