package com.quavivex.cafe.ddsi.discovery;

import com.quavivex.cafe.ddsi.entities.Reader;
import com.quavivex.cafe.ddsi.entities.StatefulReader;
import com.quavivex.cafe.ddsi.entities.StatefulWriter;

import java.util.Collection;

/**
 * Discovery bookkeeping for local readers. It pairs the SEDP subscriptions writer, which announces
 * local readers, with the SEDP publications reader, which learns of remote writers.
 */
public interface SubscriptionsManager {
	/**
	 * returns the SEDP built in subscriptions writer
	 * @return SEDP built in subscriptions writer
	 */
	StatefulWriter getSEDPbuiltinSubscriptionsWriter();
	
	/**
	 * returns the SEDP built in publications reader
	 * @return SEDP built in publications reader
	 */
	StatefulReader getSEDPbuiltinPublicationsReader();
	
	/**
	 * add a reader to the readers list in SubscriptionsManager
	 * @param readerObj reader to be added
	 */
	void addReader(Reader readerObj);
	
	/**
	 * returns a reader with id equal to readerId
	 * @param readerId id of the reader to be returned
	 * @return reader that has id equal to readerId
	 */
	Reader getReader(int readerId);
	
	/**
	 * return the readers list
	 * @return the readers list
	 */
	Collection<Reader> getReaders();

	/**
	 * Remove all remote writers belonging to the given remote participant
	 */
	void removeAllRemoteWriters(byte[] remoteParticipantGUID);
	
	/**
	 * Stops this manager as part of participant shutdown.
	 */
	public void terminate();
}
