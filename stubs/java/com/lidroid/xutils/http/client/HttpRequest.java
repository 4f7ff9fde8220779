// Stand-in for lidroid xUtils 2 (not served by any registry).
package com.lidroid.xutils.http.client;

public class HttpRequest {
    public enum HttpMethod {
        GET, POST
    }
}
