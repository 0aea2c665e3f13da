/*
 * Holds the five values of a content-filter property: the filtered topic name, the related topic
 * name, the filter class name, the filter expression and its parameter list. The five-argument
 * constructor sets all of them, and the no-argument constructor leaves every field null. Only
 * getters are public. The class also has static helpers that read and write a 64-bit sequence
 * number as a signed high 32-bit word followed by an unsigned low 32-bit word.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Internal structure representing the value of CONTENT_FILTER_PROPERTY
 */
public final class ContentFilterProperty
{

    private String contentFilteredTopicName = null;

    private String relatedTopicName = null;

    private String filterClassName = null;

    private String filterExpression = null;

    /**
     * The constructor stores the caller's list reference as given, and the getter returns that
     * same reference, so changes made through either are seen by both.
     */
    private List< String > expressionParameters = null;

    public ContentFilterProperty(String contentFilteredTopicName,
            String relatedTopicName, String filterClassName,
            String filterExpression, List< String> expressionParameters)
    {
        super();
        this.contentFilteredTopicName = contentFilteredTopicName;
        this.relatedTopicName = relatedTopicName;
        this.filterClassName = filterClassName;
        this.filterExpression = filterExpression;
        this.expressionParameters = expressionParameters;
    }

    public final String getContentFilteredTopicName()
    {
        return contentFilteredTopicName;
    }

    private void setContentFilteredTopicName( String contentFilteredTopicName )
    {
        this.contentFilteredTopicName = contentFilteredTopicName;
    }

    public final String getRelatedTopicName()
    {
        return relatedTopicName;
    }

    private void setRelatedTopicName( String relatedTopicName )
    {
        this.relatedTopicName = relatedTopicName;
    }

    public final String getFilterClassName()
    {
        return filterClassName;
    }

    private void setFilterClassName( String filterClassName )
    {
        this.filterClassName = filterClassName;
    }

    public final String getFilterExpression()
    {
        return filterExpression;
    }

    private void setFilterExpression( String filterExpression )
    {
        this.filterExpression = filterExpression;
    }

    public final List< String> getExpressionParameters()
    {
        return expressionParameters;
    }

    private void setExpressionParameters( List< String> expressionParameters )
    {
        this.expressionParameters = expressionParameters;
    }

    public ContentFilterProperty()
    {
        super();
    }

    public static long readSequenceNumber( ChannelBuffer buf )
    {
        // The high word is read signed, so a negative sequence number keeps its sign after the
        // shift; e.g. high 0xFFFFFFFF gives temp = -1, and -1 << 32 = -4294967296.
        long temp = buf.readInt();
        // The low word is read unsigned so that it cannot subtract from the high part; e.g. high 1
        // and low 0xFFFFFFFF give 4294967296 + 4294967295 = 8589934591.
        long result = ( temp << 32 ) + buf.readUnsignedInt();
        return result;
    }

    public static void writeSequenceNumber( ChannelBuffer buf, long l )
    {
        // The arithmetic shift keeps the sign, and the int casts keep 32 bits each; e.g.
        // 8589934591 splits into high 1 and low 0xFFFFFFFF, which readSequenceNumber joins back
        // into the same value.
        long temp = ( l >> 32 );
        int high = ( int ) temp;
        int low = ( int ) ( l );

        buf.writeInt( high );
        buf.writeInt( low );
    }

}
