/*
 * Turns a sample into a DcpsKeyHash by running each key field encoder, in list order, on a fresh
 * CdrWriter. When the serialized keys fit in 16 bytes after the 4-byte CDR header and forceKeyHash
 * is off, the raw bytes become the hash. Otherwise the key bytes after the header are hashed with
 * MD5. The writer and any input stream are closed whether encoding succeeds or fails.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;
import com.quavivex.cafe.ddsi.utils.CdrWriter;
import com.quavivex.cafe.utils.EncodingSettings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;

public final class KeyHashEncoder<T> implements KeyEncoder<T> {
    private List<KeyFieldEncoder> encoders;
    private EncodingSettings settings;

    public KeyHashEncoder(List<KeyFieldEncoder> encoders, EncodingSettings encSettings) {
        this.encoders = encoders;
        this.settings = encSettings;
    }

    @Override
    public final DcpsKeyHash encode(T o) {
        CdrWriter cw = new CdrWriter();
        InputStream is = null;
        try {
            for (KeyFieldEncoder keyFieldEncoder : encoders) {
                // A false result from any field encoder aborts the whole hash; the catch below
                // rewraps it with the same message.
                if (!keyFieldEncoder.encode(cw, o))
                    throw new RuntimeException("Unable to encode key");
            }
            final ChannelBuffer cb = cw.getBuffer();
            // E.g. two int keys leave 8 key bytes after the header and are used as they are, while
            // three long keys leave 24 bytes and are hashed.
            if ((cb.readableBytes() - 4 <= 16) && ! settings.forceKeyHash.value.booleanValue()) {
                is = cw.create_input_stream();
                return new DcpsKeyHash(is);
            } else {
                // Advance the cursor to skip CDR Header. Then use the remaining bytes
                cb.skipBytes(4);
                final MessageDigest md = MessageDigest.getInstance("MD5");

                synchronized (md) {
                    md.reset();
                    // Reads the backing array from the current reader index, so only the key bytes
                    // after the header are digested, giving the 16-byte MD5 value.
                    md.update(cb.array(), cb.arrayOffset() + cb.readerIndex(), cb.readableBytes());
                    final byte[] d = md.digest();
                    return new DcpsKeyHash(d);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to encode key",e);
        } finally {
            try {
                cw.close();
                if (is != null)
                    is.close();
            } catch (IOException e) {
                throw new RuntimeException("Encoding key : problem closing streams",e);
            }
        }
    }
    
    public KeyHashEncoder() {
        
    }
    
    private static void readGuidPrefix(RtpsHeader h, ChannelBuffer cb) {
        // Skips the 4 bytes before the prefix, then fills the 12-byte GUID prefix, reusing the
        // existing array when one is set.
        cb.readerIndex(cb.readerIndex()+4);
        if (h.secondaryGuidPrefix == null)
            h.secondaryGuidPrefix = new byte[12];
        cb.readBytes(h.secondaryGuidPrefix,0,12);
    }
    
    public static void writeHeader(RtpsHeader smh, ChannelBuffer cb) {
        // The flags byte carries endianness in bit 0, taken from the buffer's own byte order.
        byte e = (byte)(( cb.order() == ByteOrder.LITTLE_ENDIAN) ? 1 : 0);

        // SmId = SMID for INFO_DST
        cb.writeByte((byte)0xe);

        // Submessage flags = default with endian order
        cb.writeByte(e);

        // Submessage length: the 12-byte GUID prefix
        cb.writeShort((short)12);

        if (smh.secondaryGuidPrefix != null)
            cb.writeBytes(smh.secondaryGuidPrefix,0,12);
        else {
            // With no prefix, 12 zero bytes (8 plus 4) are written so the content still matches
            // the length of 12 written above.
            cb.writeLong(0);
            cb.writeInt(0);
        }
    }
}
