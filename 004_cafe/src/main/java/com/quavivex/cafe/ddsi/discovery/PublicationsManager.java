package com.quavivex.cafe.ddsi.discovery;

import com.quavivex.cafe.ddsi.entities.StatefulReader;
import com.quavivex.cafe.ddsi.entities.StatefulWriter;
import com.quavivex.cafe.ddsi.entities.Writer;

import org.omg.dds.core.InstanceHandle;

/**
 * Discovery bookkeeping for local writers. It pairs the SEDP publications writer, which announces
 * local writers, with the SEDP subscriptions reader, which learns of remote readers.
 */
public interface PublicationsManager{
	/**
	 * returns the SEDP built in publications writer
	 * @return SEDP built in publications writer
	 */
	StatefulWriter getSEDPbuiltinPublicationsWriter();
	
	/**
	 * returns the SEDP built in subscriptions reader
	 * @return SEDP built in subscriptions reader
	 */
	StatefulReader getSEDPbuiltinSubscriptionsReader();
	
	/**
	 * add a writer to the PublicationsManager
	 * @param writerObj writer to be added to PublicationsManager
	 */
	void addWriter(Writer writerObj);
	
	/**
	 * returns a writer from the publication list with a writerId
	 * @param writerId id of the writer to be returned
	 * @return writer requested
	 */
	Writer getWriter(int writerId);
	
	/**
	 * update a writer 
	 */
	void update_writer(StatefulWriter publicationReaderWriter, InstanceHandle publicationHandle, String endpoint_Guid);
	
	/**
	 * Remove all remote readers belonging to the given remote participant
	 */
	void removeAllRemoteReaders(byte[] remoteParticipantGUID);

	/**
	 * Stops this manager as part of participant shutdown.
	 */
	public void terminate();
}
