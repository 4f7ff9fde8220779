/*
 * Callback invoked with a finished request's JSON text as a string.
 */
package com.valvivo.kindergaten.net;

public interface OnRequestFinishedListener {

    public void onRequestFinished(String requestJson);
}
