/*
 * QoS policy pairing a name with an enabled flag. Both setters return a modified copy made by the
 * private copy constructor, leaving the receiver as it was. On the wire the flag comes first, then
 * three filler bytes, then the name through StringCodec.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.core.policy.NamedPolicy;
import com.quavivex.cafe.ddsi.messages.parameters.BooleanCodec;
import com.quavivex.cafe.ddsi.messages.parameters.StringCodec;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;

/**
 * Policy holding a name and an enabled flag.
 */
public class NamedEnabledPolicy extends BaseQosPolicy implements NamedPolicy {

    private static final long serialVersionUID = -2488543677903943045L;
    private String name = "";
    private boolean enabled = false;

    public NamedEnabledPolicy() {
    }

    private NamedEnabledPolicy(NamedPolicy other) {
        name = other.getName();
        enabled = other.isEnabled();
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public final NamedPolicy setName(String name) {
        // The copy takes both fields first, so the returned policy keeps the current enabled flag.
        NamedEnabledPolicy namedPolicy = new NamedEnabledPolicy(this);
        namedPolicy.name = name;
        return namedPolicy;
    }

    @Override
    public final NamedPolicy setEnabled(boolean enabled) {
        NamedEnabledPolicy namedPolicy = new NamedEnabledPolicy(this);
        namedPolicy.enabled = enabled;
        return namedPolicy;
    }

    @Override
    public void read(ChannelBuffer buffer) {
        BooleanCodec.getInstance();
        this.enabled = BooleanCodec.readBoolean(buffer);
        // These three skipped bytes match the three zeros written by write. Changing one side
        // alone shifts where the name is read from.
        buffer.skipBytes(3);
        StringCodec strCodec = StringCodec.getInstance();
        this.name = strCodec.readString(buffer);
    }

    @Override
    public void write(ChannelBuffer buffer) {
        BooleanCodec.getInstance();
        BooleanCodec.writeBoolean(buffer, this.enabled);
        buffer.writeZero(3);
        StringCodec strCodec = StringCodec.getInstance();
        // The name is written last, so its length can vary without moving the flag.
        strCodec.writeString(buffer, this.name);
    }

    @Override
    public final int getParameterId() {
        return 0x8011;
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return NamedPolicy.class;
    }
}
