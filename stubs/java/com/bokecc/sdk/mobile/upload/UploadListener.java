// Stand-in for the bokecc upload SDK (not served by any registry): what an upload reports.
package com.bokecc.sdk.mobile.upload;

import com.bokecc.sdk.mobile.exception.DreamwinException;

public interface UploadListener {
    void handleProcess(long uploadSize, long totalSize, String videoId);

    void handleException(DreamwinException exception, int code);

    /** status: 100 waiting, 200 uploading, 300 paused, 400 finished. */
    void handleStatus(VideoInfo videoInfo, int status);

    void handleCancel(String videoId);
}
