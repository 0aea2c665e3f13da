package com.quavivex.cafe.dcps.keys;

/**
 * Encoder for types without key fields: every sample belongs to one single instance, whose key
 * hash is all zeros.
 */
public class KeylessKeyHashEncoder<T> implements KeyHashEncoder<T> {

    @Override
    public InstanceHandleImpl encode(T keyHolder) {
        return new InstanceHandleImpl();
    }
}
