package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;

/**
 * a representation of a DDSI Entity, as in the DDSI RTPS specification. These
 * are the objects participating in the data exchange in a DDSI domain.
 * 
 */
public class Entity
{

	protected GUID_t guid_t;

	/**
	 * Set the GUID_t for Entity
	 * @param guid
	 */
	public void setGUID_t(GUID_t guid)
	{
		this.guid_t = guid;
	}

	/**
	 * Return the GUID_t of the Entity
	 */
	public GUID_t getGUID_t()
	{
		return guid_t;
	}

	/**
	 * The parent participant of Entity.
	 */
	protected AbstractDiscoveryParticipant<?, ?, ?> participant = null;

	/**
	 * The guid may be null here. MinimumParticipantImpl passes null and assigns guid_t only after
	 * building the prefix.
	 */
	protected Entity(GUID_t guid, AbstractDiscoveryParticipant<?, ?, ?> parentParticipant)
	{
		this.guid_t = guid;
		this.participant = parentParticipant;
	}

}
