/*
 * DiscoveredData2 subclass whose constructors, the copy constructor included, turn inline QoS off.
 */
package com.quavivex.cafe.ddsi.entities.data;

public final class EntityData extends DiscoveredData2
{
    public EntityData()
    {
	inlineQoSEnabled = false ;
    }

    /**
     * Copy constructor
     * @param ed
     */
    public EntityData(EntityData ed)
    {
	super(ed) ;
	inlineQoSEnabled = false ;
    }
}
