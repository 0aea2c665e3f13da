/*
 * Topic backed by a DDSI-level topic that the DDSI participant creates during construction. The
 * constructor takes key names from the KeyList annotation on the IDL class and a text description
 * of that class. It copies the QoS policies into a list and passes these to create_topic. The
 * ddsiTopic field doubles as the open flag: non-null means open, close sets it to null after
 * checking that no writers or readers remain, and the guarded getters then throw
 * AlreadyClosedExceptionImpl. setDdsiTopic can replace or clear that field directly. Readers are
 * stored here as DataReaderImpl2 instances, next to the writer list inherited from the base class.
 */
package com.quavivex.cafe.topic;

import com.quavivex.cafe.dcps.keys.KeyList;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.DDSIParticipant;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.ddsi.topicdesc.TopicTypeDescriptors;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.sub.DataReaderImpl2;
import com.quavivex.cafe.type.AbstractTypeSupport;
import com.quavivex.cafe.utils.CafeLoggers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.omg.dds.core.DDSException;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.QosPolicy.ForTopic;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.sub.DataReader;
import org.omg.dds.topic.TopicQos;

public final class DdsiTopicImpl<TYPE> extends AbstractTopic<TYPE>
{
   private DDSITopic ddsiTopic;
   /**
    * Holds only DataReaderImpl2 instances, because addReader casts every reader it receives.
    */
   private Collection<DataReaderImpl2<TYPE>> readers;

   public DdsiTopicImpl(
         DomainParticipantImpl participant,
         String topicName,
         AbstractTypeSupport<TYPE> typeSupport,
         int homeId,
         TopicQos topicQos,
         DDSIParticipant ddsiParticipant
         )
      throws DDSException
   {
      super(participant, topicName, typeSupport, topicQos);
      this.readers = new ArrayList<DataReaderImpl2<TYPE>>();
      // The IDL class from the type support drives the descriptor, the key lookup and nothing else
      // here.
      final Class<TYPE> idlType = typeSupport.getIDLType();
      final String descriptorString = TopicTypeDescriptors.describe(idlType);

      // Without the annotation, keys stays null and only a warning is logged; the topic is still
      // created.
      final KeyList annotation = idlType.getAnnotation(KeyList.class);
      List<String> keys = null;
      if(annotation != null){
         keys = Arrays.asList(annotation.keys());
      } else {
         CafeLoggers.DDS.warn("The type {} for topic {} has no keylist.", typeSupport.getType(), topicName);
      }

      try {
         // Stays null for a null QoS; otherwise every map value is copied as stored, so a default
         // TopicQosImpl contributes null entries for TopicData, DataRepresentation and
         // TypeConsistencyEnforcement.
         List<ForTopic> policylist = null;
         if (topicQos != null) {
            policylist = new ArrayList<ForTopic>();
            policylist.addAll(topicQos.values());
         }
         ddsiTopic = ddsiParticipant.create_topic(
               topicName,
               typeSupport.getTypeName().replaceAll("\\.", "::"),
               descriptorString,
               keys,
               homeId,
               policylist);
      } catch (DDSIException ex) {
         // Only the message of the DDSI error is carried into the DDS exception.
         throw new PreconditionNotMetExceptionImpl(ex.getMessage());
      }

   }

   /**
    * Synchronized on the topic, like setDdsiTopic, so a reader of this getter sees a value set
    * through that method.
    */
   public final synchronized DDSITopic getDdsiTopic()
   {
      if (ddsiTopic != null) {
         return ddsiTopic;
      }
      throw new AlreadyClosedExceptionImpl("Topic is closed; can't get DDSITopic");
   }

   @Override
   public final void close()
   {
      // A second close finds the field null and does nothing. Writers are checked before readers,
      // so when both remain the message names the writers.
      if (ddsiTopic != null) {
         if (writers.isEmpty() == false)
            throw new PreconditionNotMetExceptionImpl("Can't close Topic "
                  + name + ": one or more DataWriters still use it");
         if (readers.isEmpty() == false)
            throw new PreconditionNotMetExceptionImpl("Can't close Topic "
                  + name + ": one or more DataReaders still use it");
         participant.removeTopic(this);
         // Cleared only after removeTopic returns, so an exception there leaves the topic open.
         ddsiTopic = null;
      }
   }

   @Override
   public final ServiceEnvironment getEnvironment()
   {
      if (ddsiTopic != null) {
         return com.quavivex.cafe.domain.DomainParticipantFactoryImpl.getServiceEnvironment();
      }
      throw new AlreadyClosedExceptionImpl("Topic is closed; can't get Environment");
   }

   @Override
   public final InstanceHandle getInstanceHandle()
   {
      if (ddsiTopic != null) {
         return instanceHandle;
      }
      throw new AlreadyClosedExceptionImpl("Topic is closed; can't get instance handle");
   }

   @Override
   public final void retain()
   {
      // The only effect is the open check; an open topic has nothing else to retain.
      if (ddsiTopic == null) {
         throw new AlreadyClosedExceptionImpl("Topic is closed; can't retain");
      }
   }

   @Override
   public final DomainParticipant getParent()
   {
      if (ddsiTopic != null) {
         return participant;
      }
      throw new AlreadyClosedExceptionImpl("Topic is closed; can't get parent");
   }

   @Override
   public final Collection<DataReaderImpl2<TYPE>> getReaders()
   {
      // Returns the internal list itself, so changes made by a caller change this topic's reader
      // set.
      return readers;
   }

   @Override
   public final void addReader(DataReader<TYPE> reader)
   {
      // A reader of any other class fails here with ClassCastException; duplicates are kept like
      // writers.
      this.readers.add((DataReaderImpl2<TYPE>)reader);
   }

   @Override
   public final void removeReader(DataReader<TYPE> reader)
   {
      // Removes the first equal entry; no cast is needed because removal goes by equals.
      this.readers.remove(reader);
   }

   /**
    * A non-null value makes the guarded methods work again, and null has the same effect as close
    * but without the writer and reader checks.
    */
   public final synchronized void setDdsiTopic(DDSITopic ddsiTopic){
      this.ddsiTopic = ddsiTopic;
   }
}
