package com.quavivex.cafe.ddsi.entities.data;

/**
 * Discovered data of a remote reader endpoint.
 * 
 * @see SEDPdiscoveredWriterData
 */
public class SEDPdiscoveredReaderData extends SEDPdiscoveredData {

	/**
	 * Sets reader so this data describes a reader endpoint.
	 */
	public SEDPdiscoveredReaderData() {
		reader = true;
	}
}
