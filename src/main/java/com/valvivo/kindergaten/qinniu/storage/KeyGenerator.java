/*
 * Builds a record key from an upload key and the local file.
 */
package com.valvivo.kindergaten.qinniu.storage;

import java.io.File;

public interface KeyGenerator {

	String gen(String key, File file);
}
