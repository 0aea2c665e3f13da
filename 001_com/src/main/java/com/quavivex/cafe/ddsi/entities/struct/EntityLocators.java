/*
 * Pairs an own GUID and a remote GUID with an array of locators. read parses each GUID as a
 * 12-byte prefix plus a 4-byte entity ID, then a 32-bit locator count and that many locators.
 * write emits the same fields in the same order, so its output has the layout that read expects.
 * The constructor is private, so read is the only way shown to build an instance.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Communication locators for a specified remote pair of entities
 */
public class EntityLocators
{
    private GUID_t ownGuid = null;

    private GUID_t remoteGuid = null;

	private Locator[] locators = null;

    private EntityLocators( GUID_t ownGuid, GUID_t remoteGuid,
            Locator[] unicastLocator )
    {
        super();
        this.ownGuid = ownGuid;
        this.remoteGuid = remoteGuid;
        this.locators = unicastLocator;
    }

    private GUID_t getOwnGuid()
    {
        return ownGuid;
    }

    private void setOwnGuid( GUID_t ownGuid )
    {
        this.ownGuid = ownGuid;
    }

    private GUID_t getRemoteGuid()
    {
        return remoteGuid;
    }

    private void setRemoteGuid( GUID_t remoteGuid )
    {
        this.remoteGuid = remoteGuid;
    }

    private Locator[] getLocators()
    {
        return locators;
    }

    private void setLocators( Locator[] locators )
    {
        this.locators = locators;
    }

    public static EntityLocators read( ChannelBuffer buf )
    {
        byte[] ownGuidPrefix = new byte[12];
        buf.readBytes( ownGuidPrefix );
        int ownEntityId = EntityId_t.readEntityId( buf );

        final GUID_t ownGuid = new GUID_t( ownGuidPrefix, ownEntityId );

        byte[] remoteGuidPrefix = new byte[12];
        buf.readBytes( remoteGuidPrefix );
        int remoteEntityId = EntityId_t.readEntityId( buf );

        final GUID_t remoteGuid = new GUID_t( remoteGuidPrefix, remoteEntityId );

        // The count is an unsigned 32-bit value; any count larger than the bytes left throws
        // before the array is allocated, and readableBytes is an int, so the later cast cannot
        // wrap. For example, a count of 0xFFFFFFFF with 100 bytes left throws.
        long count = buf.readUnsignedInt();
        if ( count > buf.readableBytes() )
        {
            throw new IndexOutOfBoundsException( "locator count " + count
                    + " exceeds readable bytes " + buf.readableBytes() );
        }
        int n = ( int ) count;

        Locator[] unicastLocatorList = new Locator[n];

        for ( int i = 0; i < n; i++ )
        {
            unicastLocatorList[i] = Locator.readLocator( buf );

        }

        return new EntityLocators( ownGuid, remoteGuid, unicastLocatorList );

    }

    public final void write( ChannelBuffer buf )
    {
        // writeBytes writes the whole prefix array, so it must hold 12 bytes to match what read
        // consumes; any other length shifts every later field.
        buf.writeBytes( ownGuid.getGuidPrefix( ) );
        EntityId_t.writeEntityId( buf, ownGuid.getEntityId() );
        buf.writeBytes( remoteGuid.getGuidPrefix() );
        EntityId_t.writeEntityId( buf, remoteGuid.getEntityId() );

        // The array length is written as a signed int; read takes it back as an unsigned count.
        buf.writeInt( locators.length );

        Locator locator = null;

        for ( int i = 0, l = locators.length; i < l; i++ )
        {
        	locator = locators[i];
            locator.write( buf );

        }
    }

}
