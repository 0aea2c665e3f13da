/*
 * Serves as the provider behind ServiceEnvironment, where every factory call builds a fresh
 * object: a participant factory, guard condition, wait set or nil instance handle. newTypeSupport
 * inspects the given class to pick a type-support strategy, trying protobuf first, then IDL, and
 * falling back to builtin support.
 */
package com.quavivex.cafe.core;

import com.quavivex.cafe.dcps.keys.KeyHashInstance;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.protobuf.type.TypeSupportProtobuf;
import com.quavivex.cafe.type.BuiltinTypeSupport;
import com.quavivex.cafe.type.ClassTypeSupport;

import org.omg.CORBA.portable.IDLEntity;
import org.omg.dds.core.GuardCondition;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.WaitSet;
import org.omg.dds.domain.DomainParticipantFactory;
import org.omg.dds.type.TypeSupport;

public final class CafeServiceProvider extends
						com.quavivex.cafe.ddsi.core.ServiceProviderImpl 
								implements ServiceEnvironment.ServiceProviderInterface
						
{

	@SuppressWarnings("unchecked")
	@Override
	public final DomainParticipantFactory getParticipantFactory() {
		return new com.quavivex.cafe.domain.DomainParticipantFactoryImpl();
	} 
	
	
	
	@Override
	public final <TYPE> TypeSupport<TYPE> newTypeSupport(Class<TYPE> type, String typeName)
	{
		// Protobuf is tested before IDL, so a class that matches both gets protobuf support.
		if (isProtobufMessage(type)) {
			return TypeSupportProtobuf.createTypeSupport(
					DomainParticipantFactoryImpl.getServiceEnvironment(), 
					type, typeName);
		}
		
		if (isIdlEntity(type)) {
			return ClassTypeSupport.<TYPE> create(type, typeName);
		}
		return new BuiltinTypeSupport<TYPE>(type);
	} 
	
	private static <TYPE> boolean isIdlEntity(Class<TYPE> type) {
		// getInterfaces lists only interfaces the class itself declares, so IDLEntity reached
		// through a superclass or a sub-interface is not seen, and such a type falls to builtin
		// support.
		Class<?>[] interfaces = type.getInterfaces();
		for (Class<?> interface2 : interfaces) {
			if (interface2.equals(IDLEntity.class)) {
				return true;
			}
		}
		return false;
	}
	
	private static <TYPE> boolean isProtobufMessage(Class<TYPE> type) {
		Class<?> superclass = type.getSuperclass();
		// Interfaces, primitives and Object have no superclass, which ends the check here.
		if (superclass == null) {
			return false;
		}
		// Only a direct subclass matches, and the name is compared as a string, so this test loads
		// no protobuf class.
		return "com.google.protobuf.GeneratedMessage".equals(superclass.getName());
	}
	
	@Override
	public final InstanceHandle nilHandle() {
		return new KeyHashInstance();
	} //nilHandle
	
	@Override
	public final GuardCondition newGuardCondition() {
		return new GuardConditionImpl();
	} //newGuardCondition
	
	@Override
	public final WaitSet newWaitSet() {
		return new WaitSetImpl();
	} //newWaitSet
	
	

}
