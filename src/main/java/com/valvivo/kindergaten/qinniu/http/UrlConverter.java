/*
 * Single-method hook that turns one URL string into another.
 */
package com.valvivo.kindergaten.qinniu.http;

public interface UrlConverter {
	
	String convert(String url);
}
