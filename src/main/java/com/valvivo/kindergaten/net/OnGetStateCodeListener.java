/*
 * Callback giving a result code, a message, the request interface name and a state code.
 */
package com.valvivo.kindergaten.net;

public interface OnGetStateCodeListener {
    public void onGetStateCodeRequest(int ret, String msg, String requestInterface, int stateCode);
}
