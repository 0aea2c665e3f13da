/*
 * Base participant type exposing only an integer id, which DDSIParticipant extends.
 */
package com.quavivex.cafe.ddsi;

public interface DDSIDiscoveryParticipant
{
	public int get_Id();
}
