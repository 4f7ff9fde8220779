// Stand-in for the litesuits http client (not served by any registry).
package com.litesuits.http.request.param;

public enum HttpMethod {
    Get, Post
}
