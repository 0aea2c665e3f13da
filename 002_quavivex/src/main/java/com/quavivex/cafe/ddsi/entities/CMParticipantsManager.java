/*
 * Tracks configuration-management participant entries over builtin discovery endpoints: it
 * publishes the local participant's entry and its disposal, and records entries received from
 * remote participants. Received changes arrive through add_change because the manager itself is
 * the history cache of its builtin reader. Remote entries are kept in a map keyed by participant
 * GUID and forwarded as ALIVE or disposed changes to an optional downstream cache, which can be
 * attached once and detached later. The reader and writer exist only when the matching subscribe
 * or publish setting is on, and stay null otherwise.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.TopicKind_t;
import com.quavivex.cafe.ddsi.entities.data.CMParticipantDataImpl;
import com.quavivex.cafe.ddsi.entities.data.InternalData;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.StatusInfo_t;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.policy.DurabilityImpl;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.ServiceType;
import com.quavivex.cafe.ddsi.utils.SystemUtils;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.topic.BuiltinTopicKey;
import org.slf4j.Logger;

@SuppressWarnings({"rawtypes","unchecked"})
public class CMParticipantsManager extends EntitiesManager implements DDSIReaderHistoryCache{
	
	private final static Logger LOG = Loggers.LOGGER_ENTITES;
	
	//Builtin reader and writer for the CM participants topic
	private final StatefulReliableReader sEDPbuiltinCmParticipantsReader;
	private final StatefulReliableWriter sEDPbuiltinCmParticipantsWriter;
	// Downstream cache for remote entries; it is written only under cmCacheLock, and while it is
	// null every forwarded change is dropped.
	private DDSIReaderHistoryCache cmReaderCache;
	
	// Keyed by the participant GUID rebuilt from each entry's key, and guarded by its own monitor
	// rather than by this.
	private Map<GUID_t, CMParticipantDataImpl> remote_participants = new HashMap<GUID_t,CMParticipantDataImpl>();
	
	/** Separate lock object guarding cmReaderCache. */
	private final Object cmCacheLock = new Object();
	
	/**
	 * Instantiates a new Cafe CM participants manager.
	 *
	 * @param participant the participant
	 * @throws DDSIException the dDSI exception
	 */
	public CMParticipantsManager(Participant participant) throws DDSIException{
		// Assigned before the null checks so that a null participant still leaves both endpoints
		// null instead of failing.
		this.participant = participant;
		TLongObjectMap<Parameter<?>> QoS = new TLongObjectHashMap<Parameter<?>>();
		//CM Reader
		if (participant != null && participant.config.SUBSCRIBE_CM_TOPICS.value){
			// Passing this as the history cache routes every change this reader receives into
			// add_change below.
			this.sEDPbuiltinCmParticipantsReader = new StatefulReliableReader(
					new GUID_t(participant.getGUID_t().getGuidPrefix(), EntityId_t.ENTITYID_SEDP_BUILTIN_CM_PARTICIPANT_READER),
					participant.defaultUnicastLocatorList,
					participant.defaultMulticastLocatorList,
					TopicKind_t.WITH_KEY,
					true,
					participant.getConfig().SEDP_READERS_HEARTBEATRESPONSEDELAY.value,
					participant.getConfig().READERS_HEARTBEATSUPPRESSIONDURATION.value,
					QoS, 
					participant,
					this,
					null);
		}
		else{
			this.sEDPbuiltinCmParticipantsReader = null;
		}
		//CM Writer
		if (participant != null && participant.config.PUBLISH_CM_TOPICS.value){
			// A fresh map is built here so the durability entry is not added to the empty map
			// already handed to the reader.
			QoS = new TLongObjectHashMap<Parameter<?>>();
			// With transient-local durability, readers that join late still receive the last
			// published entry.
			QoS.put(PID.PID_DURABILITY, new Parameter(PID.PID_DURABILITY, new DurabilityImpl().withTransientLocal()));
			// start() is chained, so the writer is already running when the constructor returns.
			this.sEDPbuiltinCmParticipantsWriter = new StatefulReliableWriter(
					new GUID_t(participant.getGUID_t().getGuidPrefix(), EntityId_t.ENTITYID_SEDP_BUILTIN_CM_PARTICIPANT_WRITER),
					participant.defaultUnicastLocatorList,
					participant.defaultMulticastLocatorList,
					TopicKind_t.WITH_KEY,
					true,
					participant.getConfig().SEDP_WRITERS_NACKRESPONSEDELAY.value,
					participant.getConfig().SEDP_WRITERS_NACKSUPPRESSIONDURATION.value,
					participant.getConfig().SEDP_WRITERS_HEARTBEATPERIOD.value,
					QoS,
					participant,
					new SEDPFullKeyHashHistoryCache(),
					null).start();
		}
		else{
			this.sEDPbuiltinCmParticipantsWriter = null;
		}
	}
	
	/**
	 * Gets the sEDPbuiltin CM participant writer.
	 *
	 * @return the sEDPbuiltin CM participant writer
	 */
	public Writer getSEDPbuiltinCmParticipantWriter(){
		return this.sEDPbuiltinCmParticipantsWriter;
	}
	
	/**
	 * Gets the sEDPbuiltin CM participant reader.
	 *
	 * @return the sEDPbuiltin CM participant reader
	 */
	public Reader getSEDPbuiltinCmParticipantReader(){
		return this.sEDPbuiltinCmParticipantsReader;
	}
	
	public void terminate(){
		// The writer is stopped with a zero duration, and any threads waiting on the reader's
		// cache are woken so they can see the shutdown.
		if (this.sEDPbuiltinCmParticipantsWriter!=null)
			this.sEDPbuiltinCmParticipantsWriter.terminate(Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment()));
		if (this.sEDPbuiltinCmParticipantsReader!=null){
			synchronized (this.sEDPbuiltinCmParticipantsReader.reader_cache) {
				this.sEDPbuiltinCmParticipantsReader.reader_cache.notifyAll();
			}
		}
	}

	/**
	 * Handles a CMParticipant change received from a remote writer.
	 * @param change the change to be added.
	 */
	@Override
	public void add_change(com.quavivex.cafe.ddsi.CacheChange change){

		// Uses the same monitor as create_participant and delete_participant, so received and
		// locally published entries never interleave.
		synchronized (this) {			
			// Rewinds the payload and inline QoS buffers to index 0 so parsing starts at the
			// beginning even if they were read before.
			if (change.getData_value().getSerializedPayload() != null) {
				change.getData_value().getSerializedPayload().readerIndex(0);
			}
			if (((InternalData) change.getData_value()).getSerializedInlineQoS() != null) {
				((InternalData) change.getData_value()).getSerializedInlineQoS().readerIndex(0);
			}			

			ChannelBuffer buffer = change.getData_value().getSerializedPayload();

			CMParticipantDataImpl cmParticipant = new CMParticipantDataImpl(buffer);
			cmParticipant.readInlineQoS(((InternalData) change.getData_value()).getSerializedInlineQoS());

			// A change counts as a dispose only when it carries both a key hash and a disposed
			// status; anything else is handled as an ALIVE entry.
			if (cmParticipant.keyHash != null
					&& StatusInfo_t.isDisposed(cmParticipant.statusInfo)) {
				//dispose
				removeRemoteParticipant(cmParticipant.keyHash);

			} else {

				// Entries without a key are ignored because no participant GUID can be derived
				// from them.
				GUID_t pguid = cmParticipant.getKey() != null ? builtinTopicKeyToParticipantGuid(cmParticipant.getKey()) : null;
				if (pguid != null && 
						! Arrays.equals(pguid.getGuidPrefix(), participant.guid_t.getGuidPrefix())) {//don't process your own entries
					LOG.debug("CMParticipantsManager; Discovered a remote CMParticipant with guid '{}'",pguid);
					addRemoteParticipant(pguid, cmParticipant);
					// The map is updated before forwarding, so a cache attached later can still
					// replay this entry from remote_participants.
					addDataToCache(cmParticipant, ChangeKind_t.ALIVE);
				}
			}

		}

	}
	
	@Override
	public void unregister_writer(DDSIInstanceHandle writerHandle,
			boolean auto_dispose) {
		
	}
	
	// Set-once: a null cache, or a cache while one is already attached, is refused with a warning
	// and the existing cache is kept.
	public void setCMReaderCache(DDSIReaderHistoryCache cache) {
		synchronized(cmCacheLock) {
			if(cache == null || cmReaderCache != null) {
				LOG.warn("CmParticipantsManager: Set cmReaderCache failed.");
				return;
			}
			cmReaderCache = cache;
		}
		
		//When the cache is set for the first time, add the already available CMParticipants
		synchronized (remote_participants) {
			for(CMParticipantDataImpl cmData : remote_participants.values()) {
				// Compares full GUIDs, so an entry whose derived GUID equals the local participant
				// GUID is not replayed.
				if (! participant.guid_t.equals(builtinTopicKeyToParticipantGuid(cmData.getKey()) ) ) {
					addDataToCache(cmData, ChangeKind_t.ALIVE);
				}
			}
		}
	}
	
	// Wraps the entry in a new change with the given kind; it does nothing when no downstream
	// cache is attached.
	private void addDataToCache(CMParticipantDataImpl cmParticipant, ChangeKind_t kind) {
		synchronized(cmCacheLock) {
			if(cmReaderCache != null) {
				CacheChange change = new CacheChange(participant.getConfig());
				change.setKind(kind);
				change.setData_value(cmParticipant);
				cmReaderCache.add_change(change);
			}
		}
	}
	
	// After this, forwarded changes are dropped until setCMReaderCache is called again, which now
	// succeeds because the field is null.
	public void removeCMReaderCache() {
		synchronized(cmCacheLock) {
			cmReaderCache = null;
		}
	}
	
	/*
	 * Simple Callable for the retrieval of the node's name
	 */
	public class getNodeNameCallable implements Callable<String>{

		/**
		 * Runs getNodeName on the executor thread created in create_participant.
		 */
		@Override
		public String call() throws Exception {
			return getNodeName();
		}	
	}
	
	
	/**
	 * Creates the CMParticipantData of the local participant
	 * and adds it to the writer history.
	 * 
	 * @throws DDSIException the DDSI exception
	 */
	synchronized void create_participant() throws DDSIException {
	
		// Does nothing unless publishing is enabled, the same setting that decides whether the
		// writer exists.
		if (participant.config.PUBLISH_CM_TOPICS.value) {
			
			// The host name lookup runs on its own thread; submit.get() below waits for it without
			// a timeout, and any failure yields "UNKNOWN".
			ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
			Callable<String> worker = new getNodeNameCallable();
			Future<String> submit = executor.submit(worker);
			
			if (participant.guid_t == null) {
				throw new CreationException("Participant or guid is null.");
			}

			final String name = participant.config.PARTICIPANT_NAME.value;
			
			String nodeName="";
			try {
				nodeName = submit.get();
			} catch (Throwable e) {
				LOG.warn("Unable to retrieve node name.");
				LOG.debug("Unable to retrieve node name. : {}", e);
				nodeName = "UNKNOWN";
			}
			executor.shutdown();
			final String exec = getExecName();
			
			final CMParticipantDataImpl cmParticipant = new CMParticipantDataImpl(
					participant.guid_t, 
					name,
					nodeName,
					exec,
					null,
					null,
					null,
					ServiceType.fromString(participant.config.SERVICE_TYPE.value)
					);
			CacheChange change = new CacheChange(participant.getConfig());
			change.writerGuid = sEDPbuiltinCmParticipantsWriter.guid_t;
			// Takes the number after the writer's current maximum, so a writer whose maximum is 4
			// gets 5 for this change.
			change.sequenceNumber = sEDPbuiltinCmParticipantsWriter.get_seq_num_max()+1;
			// The instance handle is the participant GUID, the same value delete_participant uses,
			// so its dispose targets this instance.
			change.instanceHandle = participant.guid_t;
			change.setData_value(cmParticipant);
			sEDPbuiltinCmParticipantsWriter.push_change(change);
			
			if(participant.getConfig().TWINOAKS_HACK.value) {
				twinOaksAck();
			}
			
		}

	}
	
	/**
	 * Publishes the disposal of the local CMParticipant.
	 */
	public synchronized void delete_participant() {
		
		GUID_t pguid = participant.guid_t;
		if (pguid != null && participant.config.PUBLISH_CM_TOPICS.value) {

			CacheChange change = new CacheChange(participant.getConfig());
			// The dispose change is numbered after the writer's current maximum, as in
			// create_participant, so it follows the earlier ALIVE entry.
			change.writerGuid = sEDPbuiltinCmParticipantsWriter.guid_t;
			change.sequenceNumber = sEDPbuiltinCmParticipantsWriter.get_seq_num_max()+1;
			change.instanceHandle = pguid;
			final String name = participant.config.PARTICIPANT_NAME.value;
			CMParticipantDataImpl cmParticipant = new CMParticipantDataImpl(
					pguid, 
					name,
					"",
					"",
					null,
					null,
					null,
					ServiceType.fromString(participant.config.SERVICE_TYPE.value));
			//Set these two in order to get the change kind to disposed.
			//In order to dispose the CMParticipantData with WriterCache we have to specify a key hash and a status info.
			cmParticipant.keyHash = pguid;
			cmParticipant.statusInfo = 3;//disposed and unregistered
			change.setData_value(cmParticipant);
			sEDPbuiltinCmParticipantsWriter.push_change(change);
			//cause the wake up of a reader in case its subscribe flag is set (reader)
			if (participant.config.SUBSCRIBE_CM_TOPICS.value) {
				// The reader is non-null here because the constructor creates it whenever the
				// subscribe setting is on.
				synchronized (sEDPbuiltinCmParticipantsReader.getCache()) {
					sEDPbuiltinCmParticipantsReader.getCache().notifyAll();
				}
			}

		}
	}
	

	private void addRemoteParticipant(GUID_t pguid, CMParticipantDataImpl cmParticipant) {
		synchronized(remote_participants) {
			remote_participants.put(pguid, cmParticipant);
		}
		
	}
	
	// An unknown GUID removes nothing and forwards nothing, so a repeated dispose produces only
	// one disposed change downstream.
	public void removeRemoteParticipant(GUID_t pguid) {
		
		CMParticipantDataImpl removedData;
		synchronized(remote_participants) {
			removedData = remote_participants.remove(pguid);
		}
		if(removedData != null) {
			LOG.debug("CMParticipantsManager; Discovered disposed remote CMParticipant with guid '{}'",pguid);
			// The stored data that was removed is forwarded, not the incoming dispose sample, with
			// the disposed-and-unregistered kind.
			addDataToCache(removedData, ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);
		}
		
	}
	
	
	// Packs the first three ints of the key into a 12-byte prefix in ByteBuffer's default
	// big-endian order, so a key starting {1, 2, 3} gives bytes 00 00 00 01 00 00 00 02 00 00 00
	// 03, and any fourth int is ignored; the key must hold at least three ints.
	private GUID_t builtinTopicKeyToParticipantGuid(BuiltinTopicKey key) {
		//Create GUID_t for participants from key (entity id 0x1c1)
		final int value[] = key.getValue();
		ByteBuffer bb = ByteBuffer.allocate(12);
		bb.putInt(value[0]); bb.putInt(value[1]); bb.putInt(value[2]);
		return new GUID_t(bb.array(), EntityId_t.ENTITYID_PARTICIPANT);
	}
	
	
	
	private String getNodeName(){
		String nodeName ="";
		try {
			nodeName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {}
		// Falls back to the address of the first default unicast locator, so that list must have
		// at least one entry; InetAddress.toString gives a host/address form that starts with a
		// slash when no host name is known.
		if(nodeName.isEmpty()){
			nodeName = participant.defaultUnicastLocatorList[0].toInetAddress().toString(); 
		}
		return nodeName;
	}
	
	// Standalone entry point that prints the two local-host lookups getNodeName relies on.
	public static void main(String[] args) throws Exception {
		System.out.println(InetAddress.getLocalHost());
		System.out.println(InetAddress.getLocalHost().getHostName());
	}
	
	private String getExecName(){
		// A configured EXEC_NAME takes precedence, and a null or empty value falls back to the
		// name reported by SystemUtils.
		String execName = participant.config.EXEC_NAME.value;
		if(null==execName || execName.isEmpty())
			execName= SystemUtils.Instance().getExecName();
		return execName;
	}
	
	
}
