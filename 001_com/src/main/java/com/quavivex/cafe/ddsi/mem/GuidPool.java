/*
 * Recycles GUID_t objects through a shared list. acquire takes the most recently released object
 * and overwrites its prefix and entity ID, or builds a new one when the list is empty. release
 * pushes an object back onto the list.
 */
package com.quavivex.cafe.ddsi.mem;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;

import java.util.ArrayList;

/**
 * Thread-safe pool of GUID objects.
 */
public final class GuidPool
{
    /**
     * Both methods lock on the class to guard this list; 200 is only the initial capacity, and the
     * list can grow past it.
     */
    private static ArrayList<GUID_t> guidPool = new ArrayList< GUID_t >( 200 );
    
    public static synchronized GUID_t acquire( byte[] mGuidPrefix, int entityId )
    {
    	if ( guidPool.size() > 0 )
    	{
    		GUID_t g = guidPool.remove( guidPool.size() - 1 );
    		g.setGuidPrefix( mGuidPrefix );
    		g.setEntityId( entityId );
    		return g;
    	}
    	return new GUID_t( mGuidPrefix, entityId );
    }
    
    public static synchronized void release( GUID_t g )
    {
    	guidPool.add( g );
    }
}
