/*
 * Turns an object holding key fields into its instance handle.
 */
package com.quavivex.cafe.dcps.keys;

public interface KeyHashEncoder<T> {

    InstanceHandleImpl encode(T keyHolder);
}
