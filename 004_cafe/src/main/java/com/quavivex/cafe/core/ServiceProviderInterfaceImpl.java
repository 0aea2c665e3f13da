/*
 * Provider that creates this implementation's participant factory, type supports, guard
 * conditions, wait sets and nil handles; every call returns a new object. It extends a ddsi-level
 * provider class. Type support is chosen by class: a class whose direct superclass is the protobuf
 * generated-message class goes to TypeSupportProtobuf, and any other class goes to
 * TypeSupportImpl.
 */
package com.quavivex.cafe.core;

import com.quavivex.cafe.dcps.keys.InstanceHandleImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.protobuf.type.TypeSupportProtobuf;
import com.quavivex.cafe.type.TypeSupportImpl;

import org.omg.dds.core.GuardCondition;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.WaitSet;
import org.omg.dds.domain.DomainParticipantFactory;
import org.omg.dds.type.TypeSupport;

public class ServiceProviderInterfaceImpl extends com.quavivex.cafe.ddsi.core.ServiceProviderInterfaceImpl
implements ServiceEnvironment.ServiceProviderInterface {

	@Override
	public DomainParticipantFactory getParticipantFactory() {
		// A new factory on every call, not a shared one.
		return new DomainParticipantFactoryImpl();
	}

	@Override
	public <TYPE> TypeSupport<TYPE> newTypeSupport(final Class<TYPE> type, final String name) {
		if (isProtobufMessage(type)) {
			return TypeSupportProtobuf.createTypeSupport(DomainParticipantFactoryImpl.getServiceEnvironment(), type, name);
		}
		return new TypeSupportImpl<TYPE>(type, name);
	}

	private static <TYPE> boolean isProtobufMessage(Class<TYPE> type) {
		// Only the direct superclass is checked, so a class extending a subclass of
		// GeneratedMessage is not detected. Interfaces, primitives and Object have a null
		// superclass and return false. Because the check compares by name, the protobuf class does
		// not have to be loadable.
		Class<?> superclass = type.getSuperclass();
		if (superclass == null) {
			return false;
		}
		return "com.google.protobuf.GeneratedMessage".equals(superclass.getName());
	}

	@Override
	public InstanceHandle nilHandle() {
		// A new nil handle on every call, so callers should compare handles by value rather than
		// by identity.
		return new InstanceHandleImpl();
	}

	@Override
	public GuardCondition newGuardCondition() {
		return new GuardConditionImpl();
	}

	@Override
	public WaitSet newWaitSet() {
		return new WaitSetImpl();
	}
	

}
