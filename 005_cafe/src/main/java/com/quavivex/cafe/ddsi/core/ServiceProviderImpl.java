/*
 * Supplies the DDS core objects this layer can build: durations backed by DurationImpl, times
 * backed by FixedTime, and a policy factory. ServiceEnvironmentImpl2 holds one static instance of
 * this provider, so every environment hands out the same provider object and the same policy
 * factory. Durations are converted to nanoseconds when created and never change afterwards. That
 * is why the infinite and zero requests can return shared constants instead of new objects.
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
	 * Created once when the class is initialised. Because the field is static, every
	 * getPolicyFactory call on every provider instance returns this same object.
	 */
	private static final PolicyFactory POLICY_FACTORY = new PolicyFactoryImpl();

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.omg.dds.core.ServiceEnvironment.ServiceProviderInterface#getParticipantFactory
	 * ()
	 */
	@Override
	public DomainParticipantFactory getParticipantFactory() {
		throw new UnsupportedOperationException("Not implemented");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.omg.dds.core.ServiceEnvironment.ServiceProviderInterface#getTypeFactory
	 * ()
	 */
	@Override
	public DynamicTypeFactory getTypeFactory() {
		throw new UnsupportedOperationException("Not implemented");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.omg.dds.core.ServiceEnvironment.ServiceProviderInterface#newTypeSupport
	 * (java.lang.Class, java.lang.String)
	 */
	@Override
	public <TYPE> TypeSupport<TYPE> newTypeSupport(Class<TYPE> theType,
			String idlPath) {
		throw new UnsupportedOperationException("Not implemented");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.omg.dds.core.ServiceEnvironment.ServiceProviderInterface#newDuration
	 * (long, java.util.concurrent.TimeUnit)
	 */
	@Override
	public Duration newDuration(long length, TimeUnit timeUnit) {
		// DurationImpl converts the length to nanoseconds with TimeUnit.NANOSECONDS.convert, so
		// newDuration(2, SECONDS) holds 2000000000 ns. That conversion saturates: a length too
		// large for nanoseconds, such as Long.MAX_VALUE in DAYS, becomes Long.MAX_VALUE, and the
		// result then reports isInfinite as true. Negative lengths are accepted unchanged.
		return new DurationImpl(length, timeUnit);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.omg.dds.core.ServiceEnvironment.ServiceProviderInterface#infiniteDuration
	 * ()
	 */
	@Override
	public Duration infiniteDuration() {
		// Returns the shared constant holding Long.MAX_VALUE nanoseconds. Sharing works because
		// DurationImpl keeps its value in a final field and its arithmetic methods return new
		// objects rather than altering this one.
		return DurationImpl.infinite();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.omg.dds.core.ServiceEnvironment.ServiceProviderInterface#zeroDuration
	 * ()
	 */
	@Override
	public Duration zeroDuration() {
		// Returns the shared 0 ns constant, as infiniteDuration does for its constant. Adding it
		// to another duration through add yields a new DurationImpl equal to the other duration,
		// because add treats a zero operand specially.
		return DurationImpl.zero();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.omg.dds.core.ServiceEnvironment.ServiceProviderInterface#newTime(long
	 * , java.util.concurrent.TimeUnit)
	 */
	@Override
	public ModifiableTime newTime(long time, TimeUnit timeUnit) {
		// Builds a new FixedTime on every call, returned as ModifiableTime, so no two callers
		// receive the same time object.
		return new FixedTime(time, timeUnit);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.omg.dds.core.ServiceEnvironment.ServiceProviderInterface#invalidTime
	 * ()
	 */
	@Override
	public Time invalidTime() {
		// -1 marks an invalid time
		return new FixedTime(-1L);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.omg.dds.core.ServiceEnvironment.ServiceProviderInterface#nilHandle()
	 */
	@Override
	public InstanceHandle nilHandle() {
		throw new UnsupportedOperationException("Not implemented");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.omg.dds.core.ServiceEnvironment.ServiceProviderInterface#newGuardCondition
	 * ()
	 */
	@Override
	public GuardCondition newGuardCondition() {
		throw new UnsupportedOperationException("Not implemented");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.omg.dds.core.ServiceEnvironment.ServiceProviderInterface#newWaitSet()
	 */
	@Override
	public WaitSet newWaitSet() {
		throw new UnsupportedOperationException("Not implemented");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.omg.dds.core.ServiceEnvironment.ServiceProviderInterface#allStatusKinds
	 * ()
	 */
	@Override
	public Set<Class<? extends Status>> allStatusKinds() {
		throw new UnsupportedOperationException("Not implemented");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.omg.dds.core.ServiceEnvironment.ServiceProviderInterface#noStatusKinds
	 * ()
	 */
	@Override
	public Set<Class<? extends Status>> noStatusKinds() {
		throw new UnsupportedOperationException("Not implemented");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.omg.dds.core.ServiceEnvironment.ServiceProviderInterface#newQosProvider
	 * (java.lang.String, java.lang.String)
	 */
	@Override
	public QosProvider newQosProvider(String initialUri, String configuration) {
		throw new UnsupportedOperationException("Not implemented");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.omg.dds.core.ServiceEnvironment.ServiceProviderInterface#getPolicyFactory
	 * ()
	 */
	@Override
	public PolicyFactory getPolicyFactory() {
		// Returns the single static POLICY_FACTORY, so policies requested by any caller all come
		// from one PolicyFactoryImpl instance.
		return POLICY_FACTORY;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.omg.dds.core.ServiceEnvironment.ServiceProviderInterface#getDynamicDataFactory
	 * ()
	 */
	@Override
	public DynamicDataFactory getDynamicDataFactory() {
		throw new UnsupportedOperationException("Not implemented");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.omg.dds.core.ServiceEnvironment.ServiceProviderInterface#newKeyedString
	 * ()
	 */
	@Override
	public KeyedString newKeyedString() {
		throw new UnsupportedOperationException("Not implemented");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.omg.dds.core.ServiceEnvironment.ServiceProviderInterface#newKeyedBytes
	 * ()
	 */
	@Override
	public KeyedBytes newKeyedBytes() {
		throw new UnsupportedOperationException("Not implemented");
	}

}
