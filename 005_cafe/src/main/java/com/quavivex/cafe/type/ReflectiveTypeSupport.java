/*
 * Supplies a DDS TypeSupport for a plain Java class: new samples come from that class's
 * no-argument constructor, the type name is whatever string the caller gives, and the service
 * environment is taken from CafeParticipantFactory.
 */
package com.quavivex.cafe.type;

import com.quavivex.cafe.domain.CafeParticipantFactory;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.type.TypeSupport;

public final class ReflectiveTypeSupport<TYPE> extends TypeSupport<TYPE> {
	
	private final Class<TYPE> type;
	private final String typeName;
	
	public ReflectiveTypeSupport(Class<TYPE> type, String typeName) {
		this.type = type;
		this.typeName = typeName;
	}
	
	@Override
	public final ServiceEnvironment getEnvironment() {
		return CafeParticipantFactory.getServiceEnvironment();
	}

	@Override
	public final TYPE newData() {
		try {
			// Class.newInstance needs an accessible no-argument constructor; any failure is
			// rethrown as a RuntimeException holding only the class name, not the cause.
			return type.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Unable to instanciate " + type.getName());
		}
	}

	@Override
	public final Class<TYPE> getType() {
		return type;
	}

	@Override
	public final String getTypeName() {
		return typeName;
	}
}
