// Stand-in for lidroid xUtils 2 (not served by any registry).
package com.lidroid.xutils.exception;

public class DbException extends Exception {
    public DbException(Throwable cause) {
        super(cause);
    }
}
