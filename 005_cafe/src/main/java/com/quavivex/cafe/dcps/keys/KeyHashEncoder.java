/*
 * Computes a key hash for a sample by running the key writers in order into a fresh CDR stream. It
 * then takes either an MD5 digest of the serialized bytes or the bytes themselves. Static helpers
 * read and write a 4-byte header followed by a 12-byte destination GUID prefix on a channel
 * buffer.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;
import com.quavivex.cafe.ddsi.utils.CdrBufferStream;
import com.quavivex.cafe.utils.CafeConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;

public final class KeyHashEncoder<T> implements KeyEncoder<T>
{
    private List<KeyWriter> keyWriters;
    private CafeConfiguration config;

    public KeyHashEncoder(List<KeyWriter> keyWriters_, CafeConfiguration config_)
    {
        this.keyWriters = keyWriters_;
        this.config = config_;
    }

    @Override
    public final ByteKeyHash encode(T data)
    {
        CdrBufferStream cdrStream = new CdrBufferStream();
        InputStream in = null;

        try
        {
            for (KeyWriter writer : keyWriters)
            {
                // Any writer reporting false aborts encoding with an exception, which the catch
                // below wraps again.
                if (!writer.writeKey(cdrStream, data))
                {
                    throw new RuntimeException("Unable to encode key");
                }
            }

            ChannelBuffer channelBuffer = cdrStream.getBuffer();

            // The MD5 path is taken when readable bytes minus 4 exceed 16, i.e. at 21 bytes or
            // more, or when the configuration forces it; e.g. 8 readable bytes use the bytes
            // directly.
            if (channelBuffer.readableBytes() - 4 > 16 || config.alwaysApplyMd5KeyHash.value.booleanValue())
            {
                MessageDigest md5 = MessageDigest.getInstance("MD5");

                synchronized (md5)
                {
                    md5.reset();
                    // Digests only the readable region of the backing array, offset by arrayOffset
                    // and readerIndex, so bytes before the reader index are excluded.
                    md5.update(channelBuffer.array(), channelBuffer.arrayOffset() + channelBuffer.readerIndex(), channelBuffer.readableBytes());

                    byte[] digest = md5.digest();

                    ByteKeyHash ret = new ByteKeyHash(digest);

                    return ret;
                }
            }
            else
            {
                in = cdrStream.create_input_stream();

                ByteKeyHash ret = new ByteKeyHash(in);

                return ret;
            }
        }
        catch(Exception e)
        {
            throw new RuntimeException("Unable to encode key", e);
        }
        finally
        {
            try
            {

                // Runs on every exit path; a close failure replaces any result or earlier
                // exception with a new RuntimeException.
                cdrStream.close();
                if (in != null) in.close();
            }
            catch (IOException e)
            {
                throw new RuntimeException("Encoding key : problem closing streams", e);
            }
        }
    }

    public KeyHashEncoder()
    {
    }

    private static void readKeyHash(RtpsHeader rtpsHeader, ChannelBuffer channelBuffer)
    {
        // Skips the 4-byte header that writeKeyHash writes before the prefix.
        channelBuffer.readerIndex(channelBuffer.readerIndex() + 4);
        if (rtpsHeader.infoDstGuidPrefix == null) rtpsHeader.infoDstGuidPrefix = new byte[12];
        channelBuffer.readBytes(rtpsHeader.infoDstGuidPrefix, 0, 12);
    }

    public static void writeKeyHash(RtpsHeader rtpsHeader, ChannelBuffer channelBuffer)
    {
        byte encapsulationOptions = 0;

        if (channelBuffer.order() == ByteOrder.LITTLE_ENDIAN)
        {
            // Bit 0 of the options byte records the buffer's byte order.
            encapsulationOptions |= 0x01;
        }

        channelBuffer.writeByte(14);
        channelBuffer.writeByte(encapsulationOptions);
        channelBuffer.writeShort(12);

        // Exactly 12 bytes follow the header either way; without a destination prefix they are 8 + 4 zero bytes.
        if (rtpsHeader.infoDstGuidPrefix != null)
        {
            channelBuffer.writeBytes(rtpsHeader.infoDstGuidPrefix, 0, 12);
        }
        else
        {
            channelBuffer.writeLong(0L);
            channelBuffer.writeInt(0);
        }
    }
}
