/*
 * Callbacks a downloader reports through: a start, percentage progress, an error, and an end that
 * carries the file path.
 */
package com.valvivo.core.net;

public interface OnDownloadListener {
    public void onDownloadStart(int code, String message);

    /** process is 0 to 100. */
    public void onDownloading(int code, String message, int process);

    public void onDownloadError(int code, String message);

    public void onDownloadEnd(int code, String message, String path);
}
