/*
 * Turns a sample of type T into its key hash.
 */
package com.quavivex.cafe.dcps.keys;

public interface KeyEncoder<T>
{
    public abstract ByteKeyHash encode(T data);
}
