/*
 * Marks a type that can say whether it may be read.
 */
package com.quavivex.cafe.sub;

public interface Readable<TYPE> {
    public boolean isReadable();
}
