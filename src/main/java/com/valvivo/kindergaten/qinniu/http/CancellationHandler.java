/*
 * Declares a yes/no cancellation query plus an IOException subtype for reporting a cancelled
 * operation.
 */
package com.valvivo.kindergaten.qinniu.http;

import java.io.IOException;

public interface CancellationHandler {

	boolean isCancelled();

	class CancellationException extends IOException {
	}
}
