/*
 * Supplies this implementation's DDS service-provider operations. Durations are built as
 * NanoDuration and times as TimeImpl. Policies come from one PolicyFactoryImpl shared by every
 * instance of the provider. Each factory method is independent, with no call order or shared state
 * beyond that policy factory.
 */
package com.quavivex.cafe.ddsi.core;

import com.quavivex.cafe.ddsi.policy.PolicyFactoryImpl;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;
import org.omg.dds.core.GuardCondition;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ModifiableTime;
import org.omg.dds.core.QosProvider;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.Time;
import org.omg.dds.core.WaitSet;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.status.Status;
import org.omg.dds.domain.DomainParticipantFactory;
import org.omg.dds.type.TypeSupport;
import org.omg.dds.type.builtin.KeyedBytes;
import org.omg.dds.type.builtin.KeyedString;
import org.omg.dds.type.dynamic.DynamicDataFactory;
import org.omg.dds.type.dynamic.DynamicTypeFactory;

public class ServiceProviderImpl implements ServiceEnvironment.ServiceProviderInterface {

   /**
    * Held in a static field, so every provider instance and every getPolicyFactory call returns
    * this same object.
    */
   private static final PolicyFactory policyFactory = new PolicyFactoryImpl();

   @Override
   public DomainParticipantFactory getParticipantFactory() {
      throw new UnsupportedOperationException("Not implemented");
   }

   @Override
   public DynamicTypeFactory getTypeFactory() {
      throw new UnsupportedOperationException("Not implemented");
   }

   @Override
   public <T> TypeSupport<T> newTypeSupport(Class<T> type, String typeName) {
      throw new UnsupportedOperationException("Not implemented");
   }

   @Override
   public Duration newDuration(long duration, TimeUnit unit) {
      // NanoDuration converts the amount to nanoseconds. A positive overflow is clamped to
      // Long.MAX_VALUE, so it comes back as an infinite duration.
      return new NanoDuration(duration, unit);
   }

   @Override
   public Duration infiniteDuration() {
      // Returns the shared constant rather than building a new object; it is immutable.
      return NanoDuration.infinite();
   }

   @Override
   public Duration zeroDuration() {
      // Returns the same shared zero instance on every call, so callers should test it with isZero
      // or equals rather than by identity.
      return NanoDuration.zero();
   }

   @Override
   public ModifiableTime newTime(long time, TimeUnit unit) {
      // Each call builds a new TimeImpl, because the result is a ModifiableTime that callers may
      // change.
      return new TimeImpl(time, unit);
   }

   @Override
   public Time invalidTime() {
      // Each call builds a fresh TimeImpl from the value -1 rather than returning a shared
      // instance.
      return new TimeImpl(-1L);
   }

   @Override
   public InstanceHandle nilHandle() {
      throw new UnsupportedOperationException("Not implemented");
   }

   @Override
   public GuardCondition newGuardCondition() {
      throw new UnsupportedOperationException("Not implemented");
   }

   @Override
   public WaitSet newWaitSet() {
      throw new UnsupportedOperationException("Not implemented");
   }

   @Override
   public Set<Class<? extends Status>> allStatusKinds() {
      throw new UnsupportedOperationException("Not implemented");
   }

   @Override
   public Set<Class<? extends Status>> noStatusKinds() {
      throw new UnsupportedOperationException("Not implemented");
   }

   @Override
   public QosProvider newQosProvider(String resource, String id) {
      throw new UnsupportedOperationException("Not implemented");
   }

   @Override
   public PolicyFactory getPolicyFactory() {
      return policyFactory;
   }

   @Override
   public DynamicDataFactory getDynamicDataFactory() {
      throw new UnsupportedOperationException("Not implemented");
   }

   @Override
   public KeyedString newKeyedString() {
      throw new UnsupportedOperationException("Not implemented");
   }

   @Override
   public KeyedBytes newKeyedBytes() {
      throw new UnsupportedOperationException("Not implemented");
   }
}
