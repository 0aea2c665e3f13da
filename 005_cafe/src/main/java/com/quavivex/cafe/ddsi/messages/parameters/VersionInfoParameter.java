/*
 * Singleton codec for VersionFlags, laid out as five 32-bit words followed by a string: version,
 * flags, three words carried as zero, then the internals text through StringParameter.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.entities.data.VersionFlags;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Used to de/serialize version information.
 */
public final class VersionInfoParameter extends ParameterCodec {

    private final static VersionInfoParameter instance = new VersionInfoParameter();

    private VersionInfoParameter() {
        // empty
    }

    public static VersionInfoParameter getInstance() {
        return instance;
    }

    private static VersionFlags readVersioned(ChannelBuffer data) {
        VersionFlags versionFlags = new VersionFlags();

        // readUnsignedInt returns a long from 0 to 4294967295, so a word of 0xFFFFFFFF becomes
        // 4294967295 rather than -1.
        versionFlags.version = data.readUnsignedInt();
        versionFlags.flags = data.readUnsignedInt();
        // Three further fields are read and discarded
        data.readUnsignedInt();
        data.readUnsignedInt();
        data.readUnsignedInt();
        versionFlags.internals = StringParameter.readString(data);
        return versionFlags;
    }

    private static void writeVersioned(final ChannelBuffer data, final VersionFlags value) {
        data.writeInt((int) value.version);
        data.writeInt((int) value.flags);
        // Three further fields are written as zero
        data.writeInt(0);
        data.writeInt(0);
        data.writeInt(0);
        StringParameter.writeString(data, value.internals);
    }

    @Override
    public final void writeValue(ChannelBuffer data, Object value) {
        VersionFlags v = (VersionFlags) value;
        // Casting to int keeps the low 32 bits, so values that came from readValue write back
        // unchanged. A long above 4294967295 would lose its upper bits.
        data.writeInt((int) v.version);
        data.writeInt((int) v.flags);
        // Always zero, whatever was read, so non-zero values in these three words are not kept.
        data.writeInt(0);
        data.writeInt(0);
        data.writeInt(0);
        StringParameter.writeString(data, v.internals);
    }

    @Override
    public final Object readValue(ChannelBuffer data) {
        VersionFlags versionFlags = new VersionFlags();

        versionFlags.version = data.readUnsignedInt();
        versionFlags.flags = data.readUnsignedInt();
        // Three further fields are read and discarded
        data.readUnsignedInt();
        data.readUnsignedInt();
        data.readUnsignedInt();
        // The string starts right after the 20 fixed bytes; how it is framed is up to
        // StringParameter.
        versionFlags.internals = StringParameter.readString(data);
        return versionFlags;
    }

}
