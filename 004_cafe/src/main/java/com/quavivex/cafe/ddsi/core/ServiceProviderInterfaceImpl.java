/*
 * Provider behind ServiceEnvironmentImpl that builds the core value objects: DurationImpl
 * durations, ModifiableTimeImpl times, ModifiableInstanceHandleImpl handles and a policy factory.
 * It keeps no per-instance state, and the policy factory is static, so every provider returns the
 * same one. The other operations, covering participant and type factories, type support, nil
 * handles, guard conditions, wait sets, status kinds, QoS providers, dynamic data and keyed
 * built-in types, throw UnsupportedOperationException, so callers cannot get these through this
 * provider.
 */
package com.quavivex.cafe.ddsi.core;

import com.quavivex.cafe.ddsi.ModifiableInstanceHandleImpl;
import com.quavivex.cafe.ddsi.policy.PolicyFactoryImpl;
import com.quavivex.cafe.ddsi.utils.TimeHelper;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;
import org.omg.dds.core.GuardCondition;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ModifiableInstanceHandle;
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

public class ServiceProviderInterfaceImpl implements ServiceEnvironment.ServiceProviderInterface{
    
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
    public <TYPE> TypeSupport<TYPE> newTypeSupport(Class<TYPE> type, String registeredName) {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Uses DurationImpl's TimeUnit constructor, so an amount too large to fit in nanoseconds comes
     * back infinite.
     */
    @Override
    public Duration newDuration(long duration, TimeUnit unit) {
        return new DurationImpl(duration, unit);
    }

    /**
     * Returns the shared constant instead of a new object; its final nanosecond field keeps it
     * from changing.
     */
    @Override
    public Duration infiniteDuration() {
        return DurationImpl.infinite();
    }

    @Override
    public Duration zeroDuration() {
        return DurationImpl.zero();
    }

    @Override
    public ModifiableTime newTime(long time, TimeUnit units) {
        return new ModifiableTimeImpl(time, units);
    }

    /**
     * Builds a new ModifiableTimeImpl from TimeHelper.INVALID on each call, so no two callers
     * share one invalid time object.
     */
    @Override
    public Time invalidTime() {
        return new ModifiableTimeImpl(TimeHelper.INVALID);
    }

    @Override
    public ModifiableInstanceHandle newInstanceHandle() {
        return new ModifiableInstanceHandleImpl();
    }

    /**
     * Throws, although a KeyHash_t made with its no-argument constructor reports isNil as true.
     */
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
    public QosProvider newQosProvider(String uri, String profile) {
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
