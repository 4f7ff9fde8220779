// Stand-in for the litesuits http client (not served by any registry): the answer to a request.
package com.litesuits.http.response;

import com.litesuits.http.request.Request;

public class Response {
    private final Request request;
    private final int httpStatus;
    private final String body;
    private final Exception exception;

    public Response(Request request, int httpStatus, String body, Exception exception) {
        this.request = request;
        this.httpStatus = httpStatus;
        this.body = body;
        this.exception = exception;
    }

    public Request getRequest() {
        return request;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getString() {
        return body;
    }

    public Exception getException() {
        return exception;
    }

    public boolean isSuccess() {
        return exception == null && httpStatus >= 200 && httpStatus < 300;
    }
}
