/*
 * Callback interface for a request result, carrying a state code, a message and two result
 * objects.
 */
package com.valvivo.kindergaten.inter;

public interface OnAooRequestParentListener {
	public void onAppRequest(int state, String msg, Object obj,Object obj2);
}
