/*
 * Callback that receives upload progress as BackUploadStatus values.
 */
package com.valvivo.kindergaten.upload.BackUploads.Model;

public interface BackUploadDelegate {
    void onUploadStatus(BackUploadStatus status);
}
