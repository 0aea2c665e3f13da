/*
 * Builds the key hash of a sample by running each field encoder, in list order, into one CDR
 * stream and turning the bytes into a KeyHashInstance. Short encodings are read back directly,
 * while longer ones are reduced with MD5. Any encoder failure or stream error surfaces as a
 * RuntimeException.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.ddsi.utils.CdrOutputStream2;
import com.quavivex.cafe.ddsi.utils.Md5Digest;
import com.quavivex.cafe.utils.CafeConfiguration;

import dds.qos.ReplyMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;

public final class CompositeKeyEncoder<T> implements KeyExtractor<T> {

    private List<FieldEncoder> encoders;
    private CafeConfiguration config;

    /**
     * Builds a KeyHash_t from the prefix and suffix of the reply's server id.
     */
    private static DDSIInstanceHandle toInstanceHandle(ReplyMessage s) {
        return new KeyHash_t(s.serverId.prefix,s.serverId.suffix);
    }


    public CompositeKeyEncoder(List<FieldEncoder> encoders, CafeConfiguration config) {
        this.encoders = encoders;
        this.config = config;
    }

    public CompositeKeyEncoder() {
    }

    @Override
    public final KeyHashInstance encode(T userData) {
        CdrOutputStream2 out = new CdrOutputStream2();
        InputStream is = null;
        try {
            // The encoders write one after another into the same stream, so reordering the list
            // changes the bytes and therefore the key of every instance.
            for (FieldEncoder encoder : encoders)
                if (!encoder.encode(out, userData))
                    throw new RuntimeException("Unable to encode key");

            ChannelBuffer buffer = out.cV();
            // Short keys are used as-is, longer ones (or when configured) are hashed with MD5
            if ((buffer.readableBytes() - 4) <= 16 && !config.alwaysApplyMD5.value) {
                is = out.create_input_stream();
                return new KeyHashInstance(is);
            } else {
                return new KeyHashInstance(Md5Digest.digestRange(buffer.array(), buffer.arrayOffset() + buffer.readerIndex(),
                        buffer.readableBytes()));
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to encode key", e);
        } finally {
            // This runs after the KeyHashInstance constructor has read from the input stream, so
            // closing it here does not cut the key short.
            try {
                out.close();
                if (is != null)
                    is.close();
            } catch (IOException ioe) {
                throw new RuntimeException("Encoding key : problem closing streams",
                        ioe);
            }
        }
    }
}
