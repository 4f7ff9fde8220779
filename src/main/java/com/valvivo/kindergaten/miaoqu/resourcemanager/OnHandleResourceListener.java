/*
 * Callback for the whole resource step, reporting that resources are ready, that unzipping failed
 * or that copying failed.
 */
package com.valvivo.kindergaten.miaoqu.resourcemanager;

public interface OnHandleResourceListener {
	public void onResourceReady();
	public void onUnZipFailed(String failInfo, Object obj);
	public void onCopyFailed(String failInfo, Object obj);
}
