/*
 * Data message that also carries a serialized inline QoS buffer alongside the payload kept by
 * Data.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.Data;

import org.jboss.netty.buffer.ChannelBuffer;

public class DataWithInlineQos extends Data {
   private ChannelBuffer serializedInlineQoS;

   /**
    * Leaves the inline QoS buffer null.
    */
   public DataWithInlineQos() {
   }

   public DataWithInlineQos(ChannelBuffer serializedInlineQoS, ChannelBuffer serializedPayload) {
      super(serializedPayload);
      this.serializedInlineQoS = serializedInlineQoS;
   }

   public ChannelBuffer getSerializedInlineQoS() {
      return this.serializedInlineQoS;
   }
}
