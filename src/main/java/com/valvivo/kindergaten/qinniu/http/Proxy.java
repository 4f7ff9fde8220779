/*
 * Proxy whose conversion to java.net.Proxy returns null, so it never yields a system proxy.
 */
package com.valvivo.kindergaten.qinniu.http;

public final class Proxy {

	public java.net.Proxy toSystemProxy() {
		return null;
	}
}
