/*
 * QoS policy with id 32780 holding one flag, whether created entities are enabled automatically,
 * which defaults to true. The flag is read and written through the BooleanParameter codec.
 * withAutoEnableCreatedEntities returns a new instance, whereas readFrom overwrites this instance
 * in place.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.BooleanParameter;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.core.policy.QosPolicy;

public class EntityFactoryPolicy extends QosPolicyBase implements EntityFactory {

	private static final long serialVersionUID = -6949300472837825570L;
	
	private boolean isAutoEnableCreatedEntities = true;

	@Override
    public final void readFrom(final ChannelBuffer buffer) {
        final BooleanParameter booleanParam = BooleanParameter.getCodec();
        // The codec's generic read result is cast to Boolean and unboxed, so it has to produce a
        // Boolean.
        isAutoEnableCreatedEntities = (Boolean) booleanParam.read(buffer);
    }

    @Override
    public final void writeTo(final ChannelBuffer buffer) {
    	 final BooleanParameter booleanParam = BooleanParameter.getCodec();
    	 booleanParam.write(buffer, isAutoEnableCreatedEntities);
     }
    
	@Override
	public boolean isAutoEnableCreatedEntities() {
		return isAutoEnableCreatedEntities;
	}

	@Override
	public EntityFactory withAutoEnableCreatedEntities(
			final boolean isAutoEnableCreatedEntities) {
		EntityFactoryPolicy policy;
		// The flag is the only state, so a fresh instance with that flag set is a complete copy.
		policy = new EntityFactoryPolicy();
		policy.isAutoEnableCreatedEntities = isAutoEnableCreatedEntities;
		return policy;
	}

	@Override
	public final int getPolicyId() {
		return 32780;
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return EntityFactory.class;
	}
	
}
