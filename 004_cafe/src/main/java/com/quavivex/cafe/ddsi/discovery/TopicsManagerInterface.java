package com.quavivex.cafe.ddsi.discovery;

import com.quavivex.cafe.ddsi.entities.StatefulReader;
import com.quavivex.cafe.ddsi.entities.StatefulWriter;

/**
 * Holds the SEDP built-in topic endpoints, a writer to announce local topics and a reader to learn
 * of remote ones.
 */
public interface TopicsManagerInterface {
	/**
	 * returns the SEDP built in topics writer
	 * @return SEDP built in topics writer
	 */
	StatefulWriter getSEDPbuiltinTopicsWriter();
	
	/**
	 * returns the SEDP built in topics reader
	 * @return SEDP built in topics reader
	 */
	StatefulReader getSEDPbuiltinTopicsReader();

	public void terminate();
}
