/*
 * Carries a serialized payload, passed to the Data superclass, together with a separate serialized
 * inline-QoS buffer that only this class keeps and returns from its getter.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.Data;

import org.jboss.netty.buffer.ChannelBuffer;

public class InternalData extends Data
{
  private ChannelBuffer serializedInlineQoS;

  public InternalData() {
  }

  public InternalData(final ChannelBuffer serializedInlineQoS, final ChannelBuffer serializedPayload) {
    super(serializedPayload);
    this.serializedInlineQoS = serializedInlineQoS;
  }

  public InternalData(final ChannelBuffer serializedInlineQoS, final ChannelBuffer serializedPayload, final boolean isValid) {
    super(serializedPayload, isValid);
    this.serializedInlineQoS = serializedInlineQoS;
  }

  /**
   * @return the serializedInlineQoS
   */
  public ChannelBuffer getSerializedInlineQoS() {
    return serializedInlineQoS;
  }

}
