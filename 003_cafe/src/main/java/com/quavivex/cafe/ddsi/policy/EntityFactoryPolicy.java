/*
 * Carries the auto-enable flag for newly created entities as a QoS policy, moving it to and from
 * the wire through the shared BooleanCodec.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.BooleanCodec;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.core.policy.QosPolicy;

public class EntityFactoryPolicy extends AbstractPolicy implements EntityFactory {
    private static final long serialVersionUID = -6949300472837825570L;
    /**
     * Defaults to true; readFrom overwrites it in place, while withAutoEnableCreatedEntities
     * leaves it alone and sets the copy.
     */
    private boolean isAutoEnableCreatedEntities = true;

    @Override
    public final void readFrom(ChannelBuffer source) {
        // The codec's result is cast to Boolean and unboxed, so a null result throws
        // NullPointerException and a non-Boolean one ClassCastException.
        isAutoEnableCreatedEntities = (Boolean) BooleanCodec.getInstance().readParameter(source);
    }

    @Override
    public final void writeTo(ChannelBuffer destination) {
        BooleanCodec.getInstance().writeParameter(destination, isAutoEnableCreatedEntities);
    }

    @Override
    public boolean isAutoEnableCreatedEntities() {
        return isAutoEnableCreatedEntities;
    }

    @Override
    public EntityFactory withAutoEnableCreatedEntities(boolean autoEnable) {
        EntityFactoryPolicy copy = new EntityFactoryPolicy();
        copy.isAutoEnableCreatedEntities = autoEnable;
        return copy;
    }

    @Override
    public final int getPolicyId() {
        return 0x800C;
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return EntityFactory.class;
    }
}
