package com.valvivo.kindergaten.net;

public interface OnAppRequestListener {

    /**
     * errType 0 means success in LoadingViewModel; obj may be null.
     */
    public void onAppRequest(int errType, String errMsg, Object obj);
}
