package com.quavivex.cafe.ddsi.entities.data;

/**
 * Discovered data of a remote writer endpoint.
 * 
 * @see SEDPdiscoveredTopicData
 */
public class SEDPdiscoveredWriterData extends SEDPdiscoveredData {

	/**
	 * Clears reader so this data describes a writer endpoint.
	 */
	public SEDPdiscoveredWriterData() {
		reader = false;
	}
	
	public SEDPdiscoveredWriterData(SEDPdiscoveredWriterData writer_data) {
		super(writer_data);
		// Reset after the copy, whatever the source held.
		reader = false;
	}
}
