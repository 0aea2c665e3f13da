/*
 * Encodes and decodes a content-filter value. The value starts with four zero-terminated UTF-8
 * strings: filter name, filter class, topic name and expression. These have no length prefix. They
 * are followed by a 32-bit parameter count and, for each parameter, a 32-bit length, the bytes and
 * a zero. readValue and writeValue do the work, and the private static readContentFilter and
 * writeContentFilter repeat the same layout. readString and readParamLength serve both read paths,
 * and one shared instance is exposed through getInstance.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import java.util.ArrayList;
import java.util.List;

import com.quavivex.cafe.ddsi.entities.struct.FilterExpression;
import com.quavivex.cafe.ddsi.messages.utilities.TextUtils;

import org.jboss.netty.buffer.ChannelBuffer;

public final class ContentFilterParameter extends ParameterCodec
{
    private static final ContentFilterParameter instance = new ContentFilterParameter();

    private ContentFilterParameter() { }

    public static ContentFilterParameter getInstance() { return instance; }

    private static FilterExpression readContentFilter(ChannelBuffer buffer)
    {
        String filterName = readString(buffer);
        String filterClass = readString(buffer);
        String topicName = readString(buffer);
        String filterExpression = readString(buffer);
        List<String> expressionParameters = new ArrayList<String>();

        int i = 0;
        int numParams = buffer.readInt();
        while(i < numParams)
        {
            // The length read counts the trailing zero, so the array is one byte shorter. For
            // example, "ab" arrives with length 3, fills a 2-byte array, and then the zero is
            // skipped. readParamLength rejects lengths below 1, so the array size cannot go
            // negative.
            byte[] param = new byte[readParamLength(buffer) - 1];
            buffer.readBytes(param);
            // there is a trailing zero
            buffer.readByte();
            expressionParameters.add(new String(param, TextUtils.UTF8));
            i++;
        }

        FilterExpression result = new FilterExpression(filterName, filterClass, topicName, filterExpression, expressionParameters);
        result.setFilterExpression(filterExpression);
        result.setTopicName(topicName);
        result.setFilterClass(filterClass);
        return result;
    }

    private static void writeContentFilter(ChannelBuffer buf, FilterExpression val)
    {
        // The four strings are written as raw bytes plus a zero terminator with no length prefix,
        // which matches readString scanning for the zero.
        buf.writeBytes(val.getFilterName().getBytes(TextUtils.UTF8));
        buf.writeByte(0x00);
        buf.writeBytes(val.getFilterClass().getBytes(TextUtils.UTF8));
        buf.writeByte(0x00);
        buf.writeBytes(val.getTopicName().getBytes(TextUtils.UTF8));
        buf.writeByte(0x00);
        buf.writeBytes(val.getFilterExpression().getBytes(TextUtils.UTF8));
        buf.writeByte(0x00);

        List<String> expressionsList = val.getExpressionParameters();
        // the reader expects the number of parameters first
        buf.writeInt(expressionsList.size());
        for (int i=0; i < expressionsList.size(); i++) {
            // The written length counts the terminator, which is the UTF-8 byte length plus one;
            // for example, "ab" is written as 3.
            buf.writeInt(expressionsList.get(i).getBytes(TextUtils.UTF8).length + 1);
            buf.writeBytes(expressionsList.get(i).getBytes(TextUtils.UTF8));
            buf.writeByte(0x00);
        }
    }

    // reads the length of an expression parameter, including its trailing zero
    private static int readParamLength(ChannelBuffer buffer)
    {
        int len = buffer.readInt();
        // Lengths below 1 would make the reader's array size negative. Lengths beyond the
        // remaining readable bytes cannot be satisfied. Either case throws
        // IndexOutOfBoundsException before anything is allocated. For example, with 5 readable
        // bytes a length of 6 is rejected.
        if (len < 1 || len > buffer.readableBytes())
        {
            throw new IndexOutOfBoundsException("Invalid parameter length: " + len);
        }
        return len;
    }

    // reads a zero-terminated string; the terminator is consumed but left out of the result
    private static String readString(ChannelBuffer buffer)
    {
        // Scans forward with getByte from the reader index without moving it, counting the bytes
        // before the first zero.
        int index = buffer.readerIndex();
        int len = 0;
        byte b = buffer.getByte(index++);
        while (b != 0)
        {
            len++;
            b = buffer.getByte(index++);
        }
        // Reads len+1 bytes so the terminator is consumed as well, but builds the string from only
        // the first len bytes. For example, 'h','i',0 gives len 2, consumes 3 bytes and returns
        // "hi".
        byte[] result = new byte[len + 1];
        buffer.readBytes(result);
        return new String(result, 0, len, TextUtils.UTF8);
    }

    @Override
    public final void writeValue(ChannelBuffer buf, Object obj) {
        // A value that is not a FilterExpression fails here with ClassCastException before
        // anything is written.
        FilterExpression val = (FilterExpression)obj;

        buf.writeBytes(val.getFilterName().getBytes(TextUtils.UTF8));
        buf.writeByte(0x00);
        buf.writeBytes(val.getFilterClass().getBytes(TextUtils.UTF8));
        buf.writeByte(0x00);
        buf.writeBytes(val.getTopicName().getBytes(TextUtils.UTF8));
        buf.writeByte(0x00);
        buf.writeBytes(val.getFilterExpression().getBytes(TextUtils.UTF8));
        buf.writeByte(0x00);

        List<String> expressionsList = val.getExpressionParameters();
        // the reader expects the number of parameters first
        buf.writeInt(expressionsList.size());
        for (int i=0; i < expressionsList.size(); i++) {
            buf.writeInt(expressionsList.get(i).getBytes(TextUtils.UTF8).length + 1);
            buf.writeBytes(expressionsList.get(i).getBytes(TextUtils.UTF8));
            buf.writeByte(0x00);
        }
    }

    @Override
    public final Object readValue(ChannelBuffer buf) {
        // These four reads must stay in the same order as the four writes in writeValue, since the
        // strings carry no tags.
        String filterName = readString(buf);
        String filterClass = readString(buf);
        String topicName = readString(buf);
        String filterExpression = readString(buf);
        List<String> expressionParameters = new ArrayList<String>();

        int i = 0;
        // The count is read as a signed int, so a zero or negative count leaves the parameter list
        // empty.
        int numParams = buf.readInt();
        while(i < numParams) {
            byte[] param = new byte[readParamLength(buf) - 1];
            buf.readBytes(param);
            // there is a trailing zero
            buf.readByte();
            expressionParameters.add(new String(param, TextUtils.UTF8));
            i++;
        }

        FilterExpression result = new FilterExpression(filterName, filterClass, topicName, filterExpression, expressionParameters);
        result.setFilterExpression(filterExpression);
        result.setTopicName(topicName);
        result.setFilterClass(filterClass);

        return result;
    }

}
