/*
 * Sample data whose inline QoS flag is set by both constructors, including when copying another
 * sample.
 */
package com.quavivex.cafe.ddsi.entities.data;

public final class ValidSample extends DiscoveredData2 {

	public ValidSample() {
		inlineQoSEnabled = true;
	}

	public ValidSample(ValidSample esd2) {
		super(esd2);
		inlineQoSEnabled = true;
	}
	
}
