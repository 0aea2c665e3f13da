/*
 * A DiscoveredData whose two constructors both set hasInlineQoS to true.
 */
package com.quavivex.cafe.ddsi.entities.data;

public final class FlaggedEntityData extends DiscoveredData {

	public FlaggedEntityData() {
		super();
		this.hasInlineQoS = true;
	}
	
	public FlaggedEntityData(FlaggedEntityData data) {
		super(data);
		this.hasInlineQoS = true;
	}
}
