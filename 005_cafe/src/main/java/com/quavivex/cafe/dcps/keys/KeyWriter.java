/*
 * Writes one key member of a sample to a CDR stream.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.ddsi.utils.CdrBufferStream;

public interface KeyWriter
{
    public abstract boolean writeKey(CdrBufferStream writer, Object data);
}
