/*
 * String-keyed store of byte arrays, supporting set, get and delete.
 */
package com.valvivo.kindergaten.qinniu.storage;

public interface Recorder {

	void set(String key, byte[] value);

	byte[] get(String key);

	void del(String key);
}
