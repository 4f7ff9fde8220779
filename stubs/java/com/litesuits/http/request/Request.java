// Stand-in for the litesuits http client (not served by any registry): one request.
package com.litesuits.http.request;

import com.litesuits.http.request.content.HttpBody;
import com.litesuits.http.request.param.HttpMethod;

import java.net.HttpURLConnection;

public class Request {
    private String url;
    private HttpMethod method = HttpMethod.Get;
    private HttpBody httpBody;
    private volatile HttpURLConnection connection;
    private volatile boolean aborted;

    public Request(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Request setUrl(String url) {
        this.url = url;
        return this;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public Request setMethod(HttpMethod method) {
        this.method = method;
        return this;
    }

    public HttpBody getHttpBody() {
        return httpBody;
    }

    public Request setHttpBody(HttpBody httpBody) {
        this.httpBody = httpBody;
        if (httpBody != null) method = HttpMethod.Post;
        return this;
    }

    public void setConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    public boolean isAborted() {
        return aborted;
    }

    public void abort() {
        aborted = true;
        HttpURLConnection c = connection;
        if (c != null) c.disconnect();
    }
}
