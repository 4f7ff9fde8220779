// Stand-in for the bokecc upload SDK (not served by any registry): an upload failure.
package com.bokecc.sdk.mobile.exception;

public class DreamwinException extends Exception {
    public DreamwinException(String message) {
        super(message);
    }
}
