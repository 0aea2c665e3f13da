/*
 * Defines int codes for entity-ID kinds and maps each code to an eight-character label for
 * logging. It also converts an entity ID between an int and four bytes, most significant byte
 * first, either through a ChannelBuffer or through a byte array. Private predicates classify an ID
 * by testing bits in its low byte and its top byte against fixed masks.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import gnu.trove.map.hash.TIntObjectHashMap;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Internal representation of EntityKind
 */
public final class EntityKind
{
    public static final int UNKNOWN_ENTITY = 0x00000000;

    public static final int PARTICIPANT_ENTITY = 0x01C1;

    public static final int TOPIC_WRITER = 0x02C2;

    public static final int TOPIC_READER = 0x02C7;

    public static final int PUBLISHER_WRITER = 0x03C2;

    public static final int PUBLISHER_READER = 0x03C7;

    public static final int SUBSCRIBER_WRITER = 0x04C2;

    public static final int SUBSCRIBER_READER = 0x04C7;

    public static final int PARTICIPANT_WRITER = 0x000100C2;

    public static final int PARTICIPANT_READER = 0x000100C7;

    public static final int PARTICIPANT_MESSAGE_WRITER = 0x000200C2;

    public static final int PARTICIPANT_MESSAGE_READER = 0x000200C7;

    public static final int CM_PARTICIPANT_WRITER = 0x000142;

    public static final int CM_PARTICIPANT_READER = 0x000147;

    public static final int CM_PUBLISHER_WRITER = 0x000242;

    public static final int CM_PUBLISHER_READER = 0x000247;

    public static final int CM_SUBSCRIBER_WRITER = 0x000342;

    public static final int CM_SUBSCRIBER_READER = 0x000347;

    /**
     * In this group every code except the stateless pair puts 0xff in the top byte; the stateless
     * pair starts with 0x00, so hasBuiltinPrefix rejects it.
     */
    public static final int SECURE_PUBLICATION_WRITER         = 0xff0003C2;
    public static final int SECURE_PUBLICATION_READER         = 0xff0003C7;
    public static final int SECURE_SUBSCRIPTION_WRITER        = 0xff0004C2;
    public static final int SECURE_SUBSCRIPTION_READER        = 0xff0004C7;
    public static final int SECURE_PARTICIPANT_MESSAGE_WRITER = 0xff0200C2;
    public static final int SECURE_PARTICIPANT_MESSAGE_READER = 0xff0200C7;
    public static final int SECURE_PARTICIPANT_STATELESS_WRITER = 0x000201C2;
    public static final int SECURE_PARTICIPANT_STATELESS_READER = 0x000201C7;
    public static final int SECURE_PARTICIPANT_VOLATILE_WRITER = 0xff0202C2;
    public static final int SECURE_PARTICIPANT_VOLATILE_READER = 0xff0202C7;


    /**
     * This is the pattern that hasBuiltinPrefix compares against: top byte 0xff and both 0xC0 bits
     * set in the low byte.
     */
    private static final int BUILTIN_ENTITY_MARKER = 0xff0000C0;

    /**
     * Both top bits of the low byte are set in every code here that ends in C1, C2 or C7.
     */
    private static final int KIND_MASK = 0xC0;

    /**
     * The CM codes end in 0x42 or 0x47, so they have this bit but not 0x80.
     */
    private static final int WITH_KEY_BIT = 0x40;

    private static final TIntObjectHashMap< String> NAMES = new TIntObjectHashMap< String>();
    /**
     * Each label is exactly eight characters, and UNKNOWN is padded with a trailing space, so
     * labels line up with the eight-digit hex fallback in entityIdName.
     */
    static
    {
        NAMES.put( UNKNOWN_ENTITY, "UNKNOWN " );
        NAMES.put( PARTICIPANT_ENTITY, "PARTICIP" );
        NAMES.put( TOPIC_WRITER, "TOPIC_WR" );
        NAMES.put( TOPIC_READER, "TOPIC_RE" );
        NAMES.put( PUBLISHER_WRITER,"PUBLI_WR" );
        NAMES.put( PUBLISHER_READER,"PUBLI_RE" );
        NAMES.put( SUBSCRIBER_WRITER,"SUBSC_WR" );
        NAMES.put( SUBSCRIBER_READER,"SUBSC_RE" );
        NAMES.put( PARTICIPANT_WRITER, "PARTI_WR");
        NAMES.put( PARTICIPANT_READER, "PARTI_RE");
        NAMES.put( PARTICIPANT_MESSAGE_WRITER, "PA_ME_WR" );
        NAMES.put( PARTICIPANT_MESSAGE_READER, "PA_ME_RE" );
        NAMES.put( CM_PARTICIPANT_WRITER, "CMPAR_WR" );
        NAMES.put( CM_PARTICIPANT_READER, "CMPAR_RE" );
        NAMES.put( CM_PUBLISHER_WRITER, "CMPUB_WR" );
        NAMES.put( CM_PUBLISHER_READER, "CMPUB_RE" );
        NAMES.put( CM_SUBSCRIBER_WRITER, "CMSUB_WR" );
        NAMES.put( CM_SUBSCRIBER_READER, "CMSUB_RE" );
        NAMES.put( SECURE_PUBLICATION_WRITER,         "SEC_PUBW" );
        NAMES.put( SECURE_PUBLICATION_READER,         "SEC_PUBR" );
        NAMES.put( SECURE_SUBSCRIPTION_WRITER,        "SEC_SUBW" );
        NAMES.put( SECURE_SUBSCRIPTION_READER,        "SEC_SUBR" );
        NAMES.put( SECURE_PARTICIPANT_MESSAGE_WRITER, "SEC_PM_W" );
        NAMES.put( SECURE_PARTICIPANT_MESSAGE_READER, "SEC_PM_R" );
        NAMES.put( SECURE_PARTICIPANT_STATELESS_WRITER, "SEC_PS_W" );
        NAMES.put( SECURE_PARTICIPANT_STATELESS_READER, "SEC_PS_R" );
        NAMES.put( SECURE_PARTICIPANT_VOLATILE_WRITER, "SEC_PV_W" );
        NAMES.put( SECURE_PARTICIPANT_VOLATILE_READER, "SEC_PV_R" );


    }

    public static int readEntityId( ChannelBuffer buf )
    {
    	// Each byte is read unsigned (0 to 255) and shifted into place, and because the shifted
    	// ranges do not overlap, adding works like OR; e.g. bytes ff 00 03 c2 give 0xff0003C2,
    	// which is negative as a Java int.
    	int intValue = ( buf.readUnsignedByte() << 24 ) + ( buf
    	.readUnsignedByte() << 16 ) + ( buf.readUnsignedByte() << 8 ) + ( buf
    	.readUnsignedByte() );
    	
        return intValue;
    }

    private static int entityIdFromBytes( byte[] bytes )
    {
        return ( ( bytes[0] ) << 24 ) + ( ( bytes[1] ) << 16 )
                + ( ( bytes[2] ) << 8 ) + ( ( bytes[3] ) );
    }

    public static void writeEntityId( ChannelBuffer buf, int intValue )
    {
        // Writes the most significant byte first, which is the inverse of readEntityId; e.g.
        // 0x01C1 is written as 00 00 01 C1.
        buf.writeByte( intValue >> 24 );
        buf.writeByte( ( byte ) ( intValue >> 16 ) );
        buf.writeByte( ( byte ) ( intValue >> 8 ) );
        buf.writeByte( ( byte ) intValue );
    }

    /**
     * The array must have at least four elements or an ArrayIndexOutOfBoundsException is thrown;
     * only indexes 0 to 3 are written.
     */
    public static void entityIdToBytes( byte[] bytes, int intValue )
    {
        bytes[0] = ( byte ) ( intValue >> 24 );
        bytes[1] = ( byte ) ( intValue >> 16 );
        bytes[2] = ( byte ) ( intValue >> 8 );
        bytes[3] = ( byte ) intValue;
    }

    private static boolean isBuiltinWriter( int value )
    {
        // Returns true when both 0xC0 bits are set, which includes reader codes such as 0x02C7, or
        // when the value equals one of the six CM codes.
        if ( ( value & KIND_MASK ) == KIND_MASK ||
                value == CM_PARTICIPANT_WRITER
                || value == CM_PARTICIPANT_READER
                || value == CM_PUBLISHER_WRITER
                || value == CM_PUBLISHER_READER
                || value == CM_SUBSCRIBER_WRITER
                || value == CM_SUBSCRIBER_READER) 
            return true;
        else 
            return false;

    }

    private static boolean isBuiltinEntityId( int value )
    {
        // Any value with bit 0x40 set passes the second test, and that already covers the 0xC0
        // case and all six CM codes; e.g. 0x000142 & 0x40 = 0x40.
        if ((( value & KIND_MASK ) == KIND_MASK )|| (( value & WITH_KEY_BIT ) == WITH_KEY_BIT) || (value == CM_PARTICIPANT_WRITER)
                || (value == CM_PARTICIPANT_READER)
                || (value == CM_PUBLISHER_WRITER)
                || (value == CM_PUBLISHER_READER)
                || (value == CM_SUBSCRIBER_WRITER)
                || (value == CM_SUBSCRIBER_READER))
        	return true; 
            
        else
        	return false;

    }

    private static boolean hasBuiltinPrefix( int value )
    {
        // ~0xFFFF3F equals 0xFF0000C0, so only the top byte and the two high bits of the low byte
        // are compared; e.g. 0xff0003C2 masks to 0xFF0000C0, giving true, while 0x02C2 masks to
        // 0xC0, giving false.
        if ( ( value & ~0xFFFF3F ) ==  BUILTIN_ENTITY_MARKER )
        	return true;
        else 
            return false;

    }

    public static String entityIdName( int value )
    {
        String name = NAMES.get( value );
        if ( name == null )
        {
            // Codes missing from the table print as eight lowercase hex digits; e.g. 0x1234
            // becomes "00001234", and a negative int prints its two's-complement bits, such as
            // "ab0000c2".
            name = String.format( "%08x", value );
        }
        return name;
    }

}
