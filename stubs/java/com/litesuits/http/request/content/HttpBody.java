// Stand-in for the litesuits http client (not served by any registry): a request body.
package com.litesuits.http.request.content;

public abstract class HttpBody {
    public abstract String getContentType();

    public abstract byte[] getBytes();
}
