/*
 * Builds the instance key of a historical-data request from only the prefix and suffix of its
 * requester's client id.
 */
package com.quavivex.cafe.ddsi.durability;

import DDS.HistoricalDataRequest;

import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.KeyHash_t;

public class HistoricalDataRequestKeyEncoder {
	public static DDSIInstanceHandle encode(HistoricalDataRequest data){
	    return new KeyHash_t(data.requestId.clientId.prefix, data.requestId.clientId.suffix);
	}
}
