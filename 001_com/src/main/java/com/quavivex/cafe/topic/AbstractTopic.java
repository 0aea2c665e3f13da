/*
 * Base class for a participant's topics. It holds the owning participant, the type support, the
 * name, the QoS and an instance handle, and it tracks the data writers registered through
 * addWriter and removeWriter. close in this class refuses while that writer list is non-empty and
 * otherwise asks the participant to remove the topic. Subclasses choose their own reader
 * collection through the abstract reader methods. getQos hands back the same TopicQos held in the
 * field.
 */
package com.quavivex.cafe.topic;

import com.quavivex.cafe.dcps.keys.EntityInstanceHandle;
import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.pub.DataWriterImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventListener;
import java.util.Set;

import org.omg.dds.core.EntityQos;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.StatusCondition;
import org.omg.dds.core.status.InconsistentTopicStatus;
import org.omg.dds.core.status.Status;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.sub.DataReader;
import org.omg.dds.topic.Topic;
import org.omg.dds.topic.TopicDescription;
import org.omg.dds.topic.TopicListener;
import org.omg.dds.topic.TopicQos;
import org.omg.dds.type.TypeSupport;

public abstract class AbstractTopic<TYPE> implements Topic<TYPE>
{
   /**
    * Built once in the constructor from this topic object, so the handle stays fixed for the
    * topic's lifetime.
    */
   protected final EntityInstanceHandle instanceHandle;
   protected final DomainParticipantImpl participant;
   protected final TypeSupport<TYPE> typeSupport;
   /**
    * Unlike the participant, type support and handle, the name and QoS fields are not final.
    */
   protected String name;
   protected TopicQos topicQos;
   /**
    * Plain ArrayList with no synchronization, shared with subclasses; its emptiness is what lets
    * close proceed.
    */
   protected Collection<DataWriterImpl<TYPE>> writers;

   public AbstractTopic(
         DomainParticipantImpl participant,
         String name,
         TypeSupport<TYPE> typeSupport,
         TopicQos topicQos)
   {
      this.participant = participant;
      this.typeSupport = typeSupport;
      // The handle wraps this object itself; the handle is created before the subclass constructor
      // has run.
      this.instanceHandle = new EntityInstanceHandle(this);
      this.writers = new ArrayList<DataWriterImpl<TYPE>>();
      this.name = name;
      this.topicQos = topicQos;
   }

   @Override
   public TypeSupport<TYPE> getTypeSupport() {
      return typeSupport;
   }

   @Override
   public TopicDescription cast() {
      throw new UnsupportedOperationException("Not implemented");
   }

   @Override
   public String getTypeName() {
      return typeSupport.getTypeName();
   }

   @Override
   public String getName() {
      return name;
   }

   // A topic still used by writers can't be closed
   @Override
   public void close() {
      // Only writers are counted here; when the list is empty the participant is asked to drop the
      // topic, and nothing in this object is marked closed.
      if (writers.isEmpty()==false)
         throw new PreconditionNotMetExceptionImpl();
      participant.removeTopic(this);
   }

   @Override
   public ServiceEnvironment getEnvironment() {
      return DomainParticipantFactoryImpl.getServiceEnvironment();
   }

   private static TopicListener<?> unimplementedListener() {
      throw new UnsupportedOperationException("Not implemented");
   }

   private static void unimplementedCall() {
      throw new UnsupportedOperationException("Not implemented");
   }

   private static void unimplementedListenerAttach() {
      throw new UnsupportedOperationException("Not implemented");
   }

   @SafeVarargs
   @SuppressWarnings({ "unused", "varargs" })
   private static void checkStatusClasses(
         Class<? extends Status>... org_omg_dds_status_classes) {
      Arrays.asList(org_omg_dds_status_classes);
      unimplementedListenerAttach();

   }

   public TopicQos getTopicQos() {
      return topicQos;
   }

   private static void unimplementedStatus() {
      throw new UnsupportedOperationException("Not implemented");
   }

   @Override
   public void setQos(String libraryName, String profileName) {
      throw new UnsupportedOperationException("Not implemented");
   }

   @Override
   public void enable() {
      throw new UnsupportedOperationException("Not implemented");
   }

   @Override
   public Set<Class<? extends Status>> getStatusChanges() {
      throw new UnsupportedOperationException("Not implemented");
   }

   @Override
   public InstanceHandle getInstanceHandle() {
      return this.instanceHandle;
   }

   // Nothing to retain here
   @Override
   public void retain() {

   }

   @Override
   public InconsistentTopicStatus getInconsistentTopicStatus() {
      throw new UnsupportedOperationException("Not implemented");
   }

   @Override
   public StatusCondition<Topic<TYPE>> getStatusCondition() {
      throw new UnsupportedOperationException("Not implemented");
   }

   @Override
   public DomainParticipant getParent() {
      return participant;
   }

   /**
    * Final so subclasses cannot change writer bookkeeping; adding the same writer twice stores it
    * twice, and close then needs two removals.
    */
   public final void addWriter(DataWriterImpl<TYPE> datawriter) {
      writers.add(datawriter);
   }

   public final void removeWriter(DataWriterImpl<TYPE> datawriter) {
      // Removes only the first entry equal to the writer; removing a writer that was never added
      // leaves the list unchanged.
      writers.remove(datawriter);
   }

   /**
    * Not final, so a subclass may report itself as built-in.
    */
   public boolean isBuiltIn() {
      return false;
   }

   /**
    * Subclasses pick the concrete reader type and storage; their close logic can then also check
    * readers.
    */
   public abstract Collection<? extends DataReader<TYPE>> getReaders();

   public abstract void addReader(DataReader<TYPE> reader);

   public abstract void removeReader(DataReader<TYPE> reader);

   @Override
   public void setQos(EntityQos qos) {
      throw new UnsupportedOperationException("Not implemented");
   }

   @Override
   public EntityQos getQos() {
      // Returns the same object held in topicQos, or null if the topic was built with a null QoS.
      return this.getTopicQos();
   }

   @SuppressWarnings({ "rawtypes" })
   @Override
   public void setListener(EventListener listener, Class[] statuses) {
      Arrays.asList(statuses);
      unimplementedListenerAttach();
   }

   @Override
   public void setListener(EventListener listener, Collection statuses) {
      unimplementedListenerAttach();
   }

   @Override
   public void setListener(EventListener listener) {
      throw new UnsupportedOperationException("Not implemented");
   }

   @Override
   public EventListener getListener() {
      throw new UnsupportedOperationException("Not implemented");
   }


}
