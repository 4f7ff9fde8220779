/*
 * Upload cancellation signal that adds nothing to CancellationHandler's single isCancelled query.
 */
package com.valvivo.kindergaten.qinniu.storage;

import com.valvivo.kindergaten.qinniu.http.CancellationHandler;

public interface UpCancellationSignal extends CancellationHandler {

}
