package com.quavivex.cafe.ddsi.messages.parameters;

import java.util.ArrayList;
import java.util.Collection;

import com.quavivex.cafe.ddsi.entities.struct.HeaderWriter;
import com.quavivex.cafe.ddsi.messages.utilities.StringHelper;

import org.jboss.netty.buffer.ChannelBuffer;

public final class StringPairsSerializer extends Serializer {

    private static final StringPairsSerializer INSTANCE = new StringPairsSerializer();

    private StringPairsSerializer() {
    }

    private static StringPairsSerializer
            getInstance() {
        return INSTANCE;
    }

    private static java.util.Collection<HeaderWriter> readStringPairs(
            ChannelBuffer buffer) {
        HeaderWriter headerwriter;
        String s;
        String s1;
        ArrayList arraylist;
        arraylist = new ArrayList();
        int k = buffer.readInt();
        for (int j = 0; j < k; j++) {
            // each string is length-prefixed, the length counting the trailing NUL
            byte abyte0[] = new byte[buffer.readInt() - 1];
            buffer.readBytes(abyte0);
            buffer.readByte();
            byte abyte1[] = new byte[buffer.readInt() - 1];
            buffer.readBytes(abyte1);
            buffer.readByte();

            s = new String(abyte0, StringHelper.utf8);
            s1 = new String(abyte1, StringHelper.utf8);

            headerwriter = new HeaderWriter(s, s1);
            arraylist.add(headerwriter);
        }

        return arraylist;
    }

    private static void writeStringPairs(ChannelBuffer channelbuffer,
            java.util.Collection<HeaderWriter> collection) {
        String s;
        String s1;
        channelbuffer.writeInt(collection.size());

        for (java.util.Iterator<HeaderWriter> iterator = collection.iterator(); iterator.hasNext();) {
            HeaderWriter headerwriter = (HeaderWriter) iterator.next();

            s = headerwriter.getName();
            s1 = headerwriter.getValue();
            int i = s.getBytes(StringHelper.utf8).length + 1;
            int j = s1.getBytes(StringHelper.utf8).length + 1;

            channelbuffer.writeInt(i);
            channelbuffer.writeBytes(s.getBytes(StringHelper.utf8));
            channelbuffer.writeByte(0);
            channelbuffer.writeInt(j);
            channelbuffer.writeBytes(s1.getBytes(StringHelper.utf8));
            channelbuffer.writeByte(0);
        }

    }

    @Override
    public final void writeValue(ChannelBuffer buffer, final Object value) {
        @SuppressWarnings("unchecked")
        java.util.Collection<HeaderWriter> collection = (java.util.Collection<HeaderWriter>) value;
        buffer.writeInt(collection.size());

        for (java.util.Iterator<HeaderWriter> iterator = ((java.util.Collection<HeaderWriter>) value).iterator(); iterator.hasNext();) {

            HeaderWriter headerwriter = (HeaderWriter) iterator.next();

            String s = headerwriter.getName();
            String s1 = headerwriter.getValue();
            int i = s.getBytes(StringHelper.utf8).length + 1;
            int j = s1.getBytes(StringHelper.utf8).length + 1;
            buffer.writeInt(i);
            buffer.writeBytes(s.getBytes(StringHelper.utf8));
            buffer.writeByte(0);
            buffer.writeInt(j);
            buffer.writeBytes(s1.getBytes(StringHelper.utf8));
            buffer.writeByte(0);
        }
    }

    @Override
    public final Object readValue(ChannelBuffer buffer) {

        ArrayList arraylist;
        arraylist = new ArrayList();
        int k = buffer.readInt();
        for (int j = 0; j < k; j++) {
            int len0 = buffer.readInt() - 1;
            if (len0 > buffer.readableBytes()) {
                throw new IndexOutOfBoundsException("string length " + len0 + " exceeds readable bytes " + buffer.readableBytes());
            }
            byte abyte0[] = new byte[len0];
            buffer.readBytes(abyte0);
            buffer.readByte();
            int len1 = buffer.readInt() - 1;
            if (len1 > buffer.readableBytes()) {
                throw new IndexOutOfBoundsException("string length " + len1 + " exceeds readable bytes " + buffer.readableBytes());
            }
            byte abyte1[] = new byte[len1];
            buffer.readBytes(abyte1);
            buffer.readByte();

            String s = new String(abyte0, StringHelper.utf8);
            String s1 = new String(abyte1, StringHelper.utf8);

            HeaderWriter headerwriter = new HeaderWriter(s, s1);

            arraylist.add(headerwriter);
        }

        return arraylist;
    }
}
