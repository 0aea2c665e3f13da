/*
 * Endpoint data whose two constructors both set hasInlineQoS to true after the parent constructor
 * runs.
 */
package com.quavivex.cafe.ddsi.entities.data;

public final class ValidData extends DiscoveredEndpointData {

    public ValidData() {
        super();
        hasInlineQoS = true;
    }

    public ValidData(final ValidData validData) {
        super(validData);
        hasInlineQoS = true;
    }
}
