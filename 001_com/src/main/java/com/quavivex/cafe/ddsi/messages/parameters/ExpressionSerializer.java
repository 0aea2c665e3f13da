/*
 * Serializes a ContentFilterProperty through StringCodec in a fixed order: content-filtered topic
 * name, related topic name, filter class name, filter expression. These are followed by a
 * 4-aligned int count and that many expression parameter strings. The private read/write methods
 * and the ParameterCodec overrides repeat the same steps, so a layout change must be made in both
 * copies or the two paths will disagree. Reader and writer call the inherited alignment helper at
 * the same point, which keeps the count at the same offset on both sides.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;

public final class ExpressionSerializer extends ParameterCodec {

    private static final ExpressionSerializer INSTANCE = new ExpressionSerializer();

    private ExpressionSerializer() {
    }

    public static ExpressionSerializer getInstance() {
        return INSTANCE;
    }

    /**
     * Clamps the list's starting capacity so that a count taken from the wire cannot force a huge
     * allocation. With seqCount 1000000 and 40 readable bytes the capacity is 10, and a negative
     * count gives 0.
     */
    private static int initialCapacity(ChannelBuffer buffer, int seqCount) {
        // each string in the sequence takes at least its 4-byte length prefix
        return Math.max(0, Math.min(seqCount, buffer.readableBytes() / 4));
    }

    private com.quavivex.cafe.ddsi.entities.struct.ContentFilterProperty readExpression(
            ChannelBuffer buffer) {
        com.quavivex.cafe.ddsi.entities.struct.ContentFilterProperty cfp;
        String topicName = StringCodec.getInstance().readString(buffer);
        String relatedTopicName = StringCodec.getInstance().readString(buffer);
        String filterClassName = StringCodec.getInstance().readString(buffer);
        String filterExpression = StringCodec.getInstance().readString(buffer);
        // Must sit at the same place as the writeAlignment call on the writing side, so the count
        // is read from the offset it was written to.
        readAlignment(buffer, 4);
        final int seqCount = buffer.readInt();
        final List<String> filters = new ArrayList<String>(initialCapacity(buffer, seqCount));
        // A count of zero or less makes the loop run no times and yields an empty list.
        for (int i = 0; i < seqCount; i++) {
            String nextParam = StringCodec.getInstance().readString(buffer);
            filters.add(nextParam);
        }
        cfp = new com.quavivex.cafe.ddsi.entities.struct.ContentFilterProperty(topicName,
                relatedTopicName,
                filterClassName,
                filterExpression,
                filters);
        return cfp;
    }

    private void writeExpression(ChannelBuffer buffer,
            com.quavivex.cafe.ddsi.entities.struct.ContentFilterProperty cfp) {
        StringCodec.getInstance().writeString(buffer, cfp.getContentFilteredTopicName());
        StringCodec.getInstance().writeString(buffer, cfp.getRelatedTopicName());
        StringCodec.getInstance().writeString(buffer, cfp.getFilterClassName());
        StringCodec.getInstance().writeString(buffer, cfp.getFilterExpression());
        final List<String> filters = cfp.getExpressionParameters();
        writeAlignment(buffer, 4);
        // A null parameter list is written as count 0, so it reads back as an empty list, not
        // null.
        if (filters == null) {
            buffer.writeInt(0);
        } else {
            buffer.writeInt(filters.size());
            for (int i = 0; i < filters.size(); i++) {
                StringCodec.getInstance().writeString(buffer, filters.get(i));
            }
        }
    }

    @Override
    public final void writeValue(ChannelBuffer buffer, Object value) {
        com.quavivex.cafe.ddsi.entities.struct.ContentFilterProperty cfp = (com.quavivex.cafe.ddsi.entities.struct.ContentFilterProperty) value;
        StringCodec.getInstance().writeString(buffer, cfp.getContentFilteredTopicName());
        StringCodec.getInstance().writeString(buffer, cfp.getRelatedTopicName());
        StringCodec.getInstance().writeString(buffer, cfp.getFilterClassName());
        StringCodec.getInstance().writeString(buffer, cfp.getFilterExpression());
        final List<String> filters = cfp.getExpressionParameters();
        // Alignment comes after the four strings and before the count, mirroring readValue.
        writeAlignment(buffer, 4);
        if (filters == null) {
            buffer.writeInt(0);
        } else {
            buffer.writeInt(filters.size());
            for (int i = 0; i < filters.size(); i++) {
                StringCodec.getInstance().writeString(buffer, filters.get(i));
            }
        }
    }

    @Override
    public final Object readValue(ChannelBuffer buffer) {
        com.quavivex.cafe.ddsi.entities.struct.ContentFilterProperty cfp;
        String topicName = StringCodec.getInstance().readString(buffer);
        String relatedTopicName = StringCodec.getInstance().readString(buffer);
        String filterClassName = StringCodec.getInstance().readString(buffer);
        String filterExpression = StringCodec.getInstance().readString(buffer);
        readAlignment(buffer, 4);
        final int seqCount = buffer.readInt();
        // Each string needs at least 4 bytes, so a count that matches the data never exceeds
        // readable/4. The clamp therefore never leaves the list short of room.
        final List<String> filters = new ArrayList<String>(initialCapacity(buffer, seqCount));
        for (int i = 0; i < seqCount; i++) {
            String nextParam = StringCodec.getInstance().readString(buffer);
            filters.add(nextParam);
        }
        cfp = new com.quavivex.cafe.ddsi.entities.struct.ContentFilterProperty(topicName,
                relatedTopicName,
                filterClassName,
                filterExpression,
                filters);
        return cfp;
    }
}
