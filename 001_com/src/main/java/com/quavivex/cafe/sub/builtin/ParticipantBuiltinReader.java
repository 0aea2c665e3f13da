/*
 * Exposes participant discovery data as builtin topic samples without conversion. toSample returns
 * the incoming Data itself when it already is a CMParticipantData and returns null otherwise, and
 * getKeyValues keys each sample by its getKey(). No instance cache is kept, so removeInstance has
 * nothing to do.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.ddsi.CMParticipantData;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.topic.builtin.BuiltinTopicKeyFactory;

public final class ParticipantBuiltinReader extends BuiltinTopicReader {
   
   public ParticipantBuiltinReader(BuiltinDataReader dataReader, int transportHandle) {
      super(dataReader, new BuiltinTopicKeyFactory(), transportHandle);
   }

   private static Object[] keyOf(final CMParticipantData data) {
      return new Object[] { data.getKey() };
   }

   @Override
   protected final Object[] getKeyValues(final Object sample) {
      final CMParticipantData data = (CMParticipantData)sample;
      return new Object[] { data.getKey() };
   }
   
   /**
    * No copy is made: the same object that arrived becomes the sample.
    */
   private final static CMParticipantData toParticipantData(Data data) {
      if (data instanceof CMParticipantData) {
         return (CMParticipantData) data;
      }
      return null;
   }

   @Override
   protected final void removeInstance(Data data) {
      // nothing to remove
   }

   @Override
   protected final Object toSample(Data data) {
      return toParticipantData(data);
   }
}
