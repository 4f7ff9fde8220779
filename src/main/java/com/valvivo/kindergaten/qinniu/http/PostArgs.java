/*
 * Holds the parts of a request body: raw bytes or a file, string parameters, MIME type and file
 * name, all public and mutable.
 */
package com.valvivo.kindergaten.qinniu.http;

import com.valvivo.kindergaten.qinniu.utils.StringMap;

import java.io.File;

public final class PostArgs {

	public byte[] data;
	public File file;
	public StringMap params;
	public String mimeType;
	public String fileName;
}
