/*
 * Callback passing a result code, a message, two payload objects and an int post.
 */
package com.valvivo.kindergaten.net;

public interface OnWebPhotoListenerPage {
    public void onAppRequestFriend(int ret,String errMsg, Object objects,Object obj,int post);
}
