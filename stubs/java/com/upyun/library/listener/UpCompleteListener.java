// Stand-in for the UpYun SDK (not served by any registry): the end of an upload and the answer text.
package com.upyun.library.listener;

public interface UpCompleteListener {
    void onComplete(boolean isSuccess, String result);
}
