/*
 * Empty interface that declares no methods for implementers to provide.
 */
package com.valvivo.kindergaten.inter;

public interface OnRecordChangeListener{
}
