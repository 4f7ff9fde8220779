package com.valvivo.kindergaten.upload.BackUploads.Model;

/**
 * Kinds of upload event sent in BackUploadStatus; only Post also triggers the manager's broadcast.
 */
public enum BackUploadResult
{
	Finish, // finish
	Progress, //progress
	Cancel, // cancel		
	Fail, // fail
	Post, // post
	Info
}
