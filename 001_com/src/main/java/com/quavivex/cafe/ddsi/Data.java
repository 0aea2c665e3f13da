/*
 * Pairs a serialized payload buffer with a validity flag; the no-argument constructor leaves the
 * payload null and the flag true.
 */
package com.quavivex.cafe.ddsi;

import org.jboss.netty.buffer.ChannelBuffer;

public class Data {
    private ChannelBuffer serializedPayload = null;
    private boolean isValid = true;

    public Data() {
    }

    public Data(ChannelBuffer serializedPayload) {
        // A payload given without a flag is treated as valid.
        this(serializedPayload, true);
    }

    public Data(ChannelBuffer serializedPayload, boolean isValid) {
        super();
        this.serializedPayload = serializedPayload;
        this.isValid = isValid;
    }

    public ChannelBuffer getSerializedPayload() {
        return serializedPayload;
    }

    public boolean isValid() {
        return isValid;
    }
}
