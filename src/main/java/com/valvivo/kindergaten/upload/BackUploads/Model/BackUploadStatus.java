/*
 * Carries one upload event's sender, result, task and progress to the delegates.
 */
package com.valvivo.kindergaten.upload.BackUploads.Model;

public class BackUploadStatus
{
	public Object sender;
	public BackUploadResult result;
	public BackUploadTask task;
	public float progress;
}
