/*
 * Callback with a result code, a message, a payload object and an int post.
 */
package com.valvivo.kindergaten.net;

public interface OnAppRequestListenerFriend {
    public void onAppRequestFriend(int ret,String errMsg, Object objects,int post);
}
