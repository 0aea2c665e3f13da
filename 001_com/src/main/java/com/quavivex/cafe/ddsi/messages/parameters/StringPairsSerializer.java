/*
 * Encodes a collection of HeaderWriter name/value pairs. The layout is a 4-byte count, then for
 * each pair the name followed by the value, each as a 4-byte length, its UTF-8 bytes and a zero
 * byte. It extends Serializer rather than ParameterCodec. The private static helpers and the
 * overrides carry the same layout, and readValue also checks each declared length against the
 * readable bytes before allocating. Pairs come back in a raw ArrayList in wire order.
 */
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
        HeaderWriter pair;
        String pairName;
        String pairValue;
        ArrayList pairs;
        pairs = new ArrayList();
        int count = buffer.readInt();
        for (int j = 0; j < count; j++) {
            // each string is length-prefixed, the length counting the trailing NUL
            byte nameBytes[] = new byte[buffer.readInt() - 1];
            buffer.readBytes(nameBytes);
            // Skips the terminating byte without checking that it is zero.
            buffer.readByte();
            byte valueBytes[] = new byte[buffer.readInt() - 1];
            buffer.readBytes(valueBytes);
            buffer.readByte();

            pairName = new String(nameBytes, StringHelper.utf8);
            pairValue = new String(valueBytes, StringHelper.utf8);

            pair = new HeaderWriter(pairName, pairValue);
            pairs.add(pair);
        }

        return pairs;
    }

    private static void writeStringPairs(ChannelBuffer buffer,
            java.util.Collection<HeaderWriter> collection) {
        String pairName;
        String pairValue;
        // The count is the collection's size, and the iterator must yield exactly that many pairs
        // for the reader to stay in step.
        buffer.writeInt(collection.size());

        for (java.util.Iterator<HeaderWriter> iterator = collection.iterator(); iterator.hasNext();) {
            HeaderWriter pair = iterator.next();

            pairName = pair.getName();
            pairValue = pair.getValue();
            // Lengths count UTF-8 bytes plus one for the terminator, not characters. A name "é"
            // has two bytes and is written with length 3.
            int nameLength = pairName.getBytes(StringHelper.utf8).length + 1;
            int valueLength = pairValue.getBytes(StringHelper.utf8).length + 1;

            buffer.writeInt(nameLength);
            buffer.writeBytes(pairName.getBytes(StringHelper.utf8));
            buffer.writeByte(0);
            buffer.writeInt(valueLength);
            buffer.writeBytes(pairValue.getBytes(StringHelper.utf8));
            buffer.writeByte(0);
        }

    }

    @Override
    public final void writeValue(ChannelBuffer buffer, final Object value) {
        @SuppressWarnings("unchecked")
        java.util.Collection<HeaderWriter> collection = (java.util.Collection<HeaderWriter>) value;
        buffer.writeInt(collection.size());

        for (java.util.Iterator<HeaderWriter> iterator = collection.iterator(); iterator.hasNext();) {

            HeaderWriter pair = iterator.next();

            String pairName = pair.getName();
            String pairValue = pair.getValue();
            int nameLength = pairName.getBytes(StringHelper.utf8).length + 1;
            int valueLength = pairValue.getBytes(StringHelper.utf8).length + 1;
            buffer.writeInt(nameLength);
            buffer.writeBytes(pairName.getBytes(StringHelper.utf8));
            buffer.writeByte(0);
            buffer.writeInt(valueLength);
            buffer.writeBytes(pairValue.getBytes(StringHelper.utf8));
            buffer.writeByte(0);
        }
    }

    @Override
    public final Object readValue(ChannelBuffer buffer) {

        ArrayList pairs;
        pairs = new ArrayList();
        // A count of zero or less returns an empty list.
        int count = buffer.readInt();
        for (int j = 0; j < count; j++) {
            // The wire length includes the terminator, so 1 is subtracted. For "ab" the declared
            // length 3 reads two bytes, then skips the zero. A declared length of 0 gives -1, and
            // the array allocation then throws NegativeArraySizeException.
            int nameLength = buffer.readInt() - 1;
            // Compares the length with what is left before allocating, so a corrupt length fails
            // fast instead of sizing a large array.
            if (nameLength > buffer.readableBytes()) {
                throw new IndexOutOfBoundsException("string length " + nameLength + " exceeds readable bytes " + buffer.readableBytes());
            }
            byte nameBytes[] = new byte[nameLength];
            buffer.readBytes(nameBytes);
            buffer.readByte();
            int valueLength = buffer.readInt() - 1;
            if (valueLength > buffer.readableBytes()) {
                throw new IndexOutOfBoundsException("string length " + valueLength + " exceeds readable bytes " + buffer.readableBytes());
            }
            byte valueBytes[] = new byte[valueLength];
            buffer.readBytes(valueBytes);
            buffer.readByte();

            String pairName = new String(nameBytes, StringHelper.utf8);
            String pairValue = new String(valueBytes, StringHelper.utf8);

            HeaderWriter pair = new HeaderWriter(pairName, pairValue);

            pairs.add(pair);
        }

        return pairs;
    }
}
