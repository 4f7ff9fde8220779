// Stand-in for lidroid xUtils 2 (not served by any registry): a request on its way. cancel() drops
// its connection, and its callback then hears onCancelled in place of success or failure.
package com.lidroid.xutils.http;

import java.net.HttpURLConnection;

public class HttpHandler<T> {
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    public void cancel() {
        cancelled = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** The connection that cancel() drops; HttpUtils sets it once it is open. */
    public void setConnection(HttpURLConnection connection) {
        this.connection = connection;
        if (cancelled) {
            connection.disconnect();
        }
    }
}
