/*
 * Callback for one zip-handling pass: on success it gets a message and an object, otherwise a
 * failure message for either the unzip or the copy stage.
 */
package com.valvivo.kindergaten.miaoqu.resourcemanager;

public interface OnHandleResourceZipListener {
	public void onReady(String okInfo, Object obj);
	public void onUnZipFailed(String failInfo, Object obj);
	public void onCopyFailed(String failInfo, Object obj);
	
}
