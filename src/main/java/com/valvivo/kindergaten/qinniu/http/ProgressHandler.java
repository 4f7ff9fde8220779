/*
 * Callback reporting how much has been written against the total, both as ints.
 */
package com.valvivo.kindergaten.qinniu.http;

public interface ProgressHandler {

	void onProgress(int written, int total);
}
