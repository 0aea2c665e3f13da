/*
 * Endpoint data whose constructors, copy included, always clear hasInlineQoS.
 */
package com.quavivex.cafe.ddsi.entities.data;

public final class DataCopy extends DiscoveredEndpointData
{
	public DataCopy()
	{
		hasInlineQoS = false;
	}

	public DataCopy(final DataCopy that)
	{
		super(that);
		this.hasInlineQoS = false;
	}

}
