/*
 * Holds one flag, whether created entities are auto-enabled, which is true unless changed.
 * withAutoEnableCreatedEntities returns a new instance carrying the flag, and read and write move
 * it through BooleanSerializer.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.BooleanSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.PID;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.core.policy.QosPolicy;

/**
 * Defines the implementation class for Entity Factory QoS policy.
 * 
 * {@code<xs:complexType name="EntityFactory"> 
 * 		<xs:sequence> 
 * 		     <xs:element name="autoenableCreatedEntities" type="xs:boolean" minOccurs="0" />
 * 		</xs:sequence> 
 * </xs:complexType>}
 * 
 */
public class EntityFactoryImpl extends QoSPolicyImpl implements EntityFactory {
	private static final long serialVersionUID = -6949300472837825570L;
	private boolean isAutoEnableCreatedEntities = true;

	@Override
	public int PID() {
		return PID.PID_QUAVIVEX_ENTITY_FACTORY;
	}

	@Override
	public void read(ChannelBuffer buffer) {
		// read overwrites the receiver's flag in place, unlike the with method, which leaves the
		// receiver unchanged.
		this.isAutoEnableCreatedEntities = BooleanSerializer.GetInstance().read(buffer);
	}

	@Override
	public void write(ChannelBuffer buffer) {
		BooleanSerializer.GetInstance().write(buffer, isAutoEnableCreatedEntities);
	}

	@Override
	public boolean isAutoEnableCreatedEntities() {
		return isAutoEnableCreatedEntities;
	}

	@Override
	public EntityFactory withAutoEnableCreatedEntities(
			boolean autoEnableCreatedEntities) {
		// A new instance starts at true from the field initializer and then takes the argument.
		EntityFactoryImpl result = new EntityFactoryImpl();
		result.isAutoEnableCreatedEntities = autoEnableCreatedEntities;
		return result;
	}
	
	@Override
	public Class<? extends QosPolicy> getPolicyClass() {
		return EntityFactory.class;
	}
}
