/*
 * Service provider plugged into ServiceEnvironment, and the SPI type that DDSIParticipantFactory
 * checks for when it loads. It supplies durations backed by DurationImpl, times backed by
 * ElapsedTimer, and one DDSIPolicyFactory shared by all instances. Zero and infinite durations
 * come from shared singletons, while every other duration or time is a new object.
 */
package com.quavivex.cafe.ddsi.core;

import com.quavivex.cafe.ddsi.policy.DDSIPolicyFactory;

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

public class DdsiServiceProvider implements ServiceEnvironment.ServiceProviderInterface {

    /**
     * Created once when the class loads, so getPolicyFactory returns the same instance on every
     * call and from every provider instance.
     */
    private final static PolicyFactory policyFactory;

    static {
        policyFactory = new DDSIPolicyFactory();
    }

    @Override
    public DomainParticipantFactory getParticipantFactory() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public DynamicTypeFactory getTypeFactory() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public <TYPE> TypeSupport<TYPE> newTypeSupport(Class<TYPE> aClass, String s) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Duration newDuration(long l, TimeUnit timeUnit) {
        // The value is converted to nanoseconds at construction, so newDuration(2, SECONDS) holds
        // 2,000,000,000; later reads convert back from that count.
        return new DurationImpl(l, timeUnit);
    }

    @Override
    public Duration infiniteDuration() {
        // Returns the shared singleton whose nanosecond count is Long.MAX_VALUE, the exact value
        // DurationImpl.isInfinite tests for; no object is allocated.
        return DurationImpl.infinite();
    }

    @Override
    public Duration zeroDuration() {
        // Returns the shared zero-nanosecond singleton, so repeated calls yield the same object,
        // which compares equal to any other zero duration.
        return DurationImpl.zero();
    }

    @Override
    public ModifiableTime newTime(long l, TimeUnit timeUnit) {
        // Unlike newDuration, this yields a ModifiableTime, built as a fresh ElapsedTimer for each
        // call.
        return new ElapsedTimer(l, timeUnit);
    }

    @Override
    public Time invalidTime() {
        // A new ElapsedTimer is built on each call with the value -1, so callers never share one
        // instance.
        return new ElapsedTimer(-1L);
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
    public QosProvider newQosProvider(String s, String s1) {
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
