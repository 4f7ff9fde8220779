package com.valvivo.core.net;

public interface OnSendRequestListener {
    /**
     * stateCode 0 is success; resposeStr is the reply's result as JSON text.
     */
    public void onSendRequest(int stateCode, String errorMsg, String resposeStr);
}
