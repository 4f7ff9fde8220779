/*
 * Callback reporting an upload's progress for a key as a double.
 */
package com.valvivo.kindergaten.qinniu.storage;

public interface UpProgressHandler {

	void progress(String key, double percent);
}
