/*
 * QoS policy with id 32785 holding a name and an enabled flag, which default to an empty string
 * and false. The wire form is the boolean, three zero bytes, then the name through
 * StringParameter. readFrom has to consume exactly the layout that writeTo produces. The with
 * methods copy this instance and change one field.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.core.policy.NamedPolicy;
import com.quavivex.cafe.ddsi.messages.parameters.BooleanParameter;
import com.quavivex.cafe.ddsi.messages.parameters.StringParameter;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;

/**
 * A QosPolicy which only has a name and an isEnabled flag.
 */
public class NamedEnabledPolicyImpl extends QosPolicyBase implements NamedPolicy {

    private static final long serialVersionUID = -2488543677903943045L;
    
    private String name;
    private boolean enabled;
    
    public NamedEnabledPolicyImpl() {
        // A default instance starts with an empty name instead of null.
        this.name = "";
        this.enabled = false;
    }
    
    private NamedEnabledPolicyImpl(final NamedPolicy other) {
        this.name = other.getName();
        this.enabled = other.isEnabled();
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public final NamedPolicy withName(final String name) {
        NamedEnabledPolicyImpl policy;

        // Copies both fields from this instance so that only the name differs.
        policy = new NamedEnabledPolicyImpl(this);
        policy.name = name;
        return policy;
    }

    @Override
    public final NamedPolicy withEnabled(boolean enabled) {
        NamedEnabledPolicyImpl policy;

        policy = new NamedEnabledPolicyImpl(this);
        policy.enabled = enabled;
        return policy;
    }

    @Override
    public final void readFrom(final ChannelBuffer buffer) {
        final BooleanParameter boolCodec = BooleanParameter.getCodec();
        this.enabled = boolCodec.readValue(buffer);
        // Skips the three zero bytes that writeTo emits after the boolean; changing the padding in
        // one method requires the same change in the other.
        buffer.skipBytes(3);
        final StringParameter strCodec = StringParameter.getInstance();
        this.name = strCodec.readString(buffer);
    }

    @Override
    public final void writeTo(final ChannelBuffer buffer) {
        final BooleanParameter boolCodec = BooleanParameter.getCodec();
        boolCodec.writeValue(buffer, this.enabled);
        // Three zero bytes separate the flag from the string; readFrom skips them.
        buffer.writeZero(3);
        final StringParameter strCodec = StringParameter.getInstance();
        strCodec.writeString(buffer, this.name);
    }

    @Override
    public final int getPolicyId() {
        return 32785;
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return NamedPolicy.class;
    }
    
}
