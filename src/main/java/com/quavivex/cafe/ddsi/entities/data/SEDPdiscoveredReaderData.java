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

	public SEDPdiscoveredReaderData(SEDPdiscoveredReaderData reader_data) {
		super(reader_data);
		// Set after the copy, whatever the source held.
		reader = true;
	}
}
