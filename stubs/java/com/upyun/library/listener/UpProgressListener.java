// Stand-in for the UpYun SDK (not served by any registry): bytes sent of the whole request.
package com.upyun.library.listener;

public interface UpProgressListener {
    void onRequestProgress(long bytesWrite, long contentLength);
}
