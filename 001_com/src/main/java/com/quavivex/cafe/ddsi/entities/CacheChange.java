/*
 * Holds one change in a DDSI history: its sequence number, change kind bits, instance handle,
 * payload and optional fragments. Ordering, equality and hashing all go by sequence number alone,
 * so two changes with the same number count as equal whatever their content. A static table maps
 * inline QoS parameter ids to setters found by reflection, while getSerializedInlineQoS goes the
 * other way and encodes key hash and status info into a parameter list. fragmentData splits the
 * payload into wrapped slices and caches the result. Java serialization writes only kind and the
 * raw payload bytes, since every other instance field is transient.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.DataFrag;
import com.quavivex.cafe.ddsi.entities.data.InlineQosData;
import com.quavivex.cafe.ddsi.entities.struct.ChangeKinds;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.impl.MessageHeader;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterListCodec;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.omg.dds.core.Time;
import org.omg.dds.core.policy.OwnershipStrength;
import org.slf4j.Logger;

public class CacheChange implements com.quavivex.cafe.ddsi.CacheChange, Comparable<CacheChange> {
	private static final Logger LOG = Loggers.msgsLogger;
	private static final long serialVersionUID = -4559634492096054639L;
	/**
	 * Maps an inline QoS parameter id to the public setter that takes its decoded value; if a
	 * lookup fails, the error is logged and the map keeps only the entries put before the failure.
	 */
	public static TIntObjectMap<Method> paramSetters;
	static {
		paramSetters = new TIntObjectHashMap<Method>();
		try {
			// parameter ids: 113 = status info, 112 = key hash, 6 = ownership strength
			paramSetters.put(113, 
					CacheChange.class.getMethod("setKind", new Class[]{int.class}));
			paramSetters.put(112, 
					CacheChange.class.getMethod("setInstanceHandle", new Class[]{DDSIInstanceHandle.class}));
			paramSetters.put(6, 
					CacheChange.class.getMethod("setOwnershipStrength", new Class[]{OwnershipStrength.class}));
		}catch (Exception e) {
			LOG.error("Unable to initialise CacheChange parameter setters");
		}
	}
	public transient GUID_t writerGuid;
	public transient long sequenceNumber;
	/**
	 * This is the only non-transient field, so it is the only one defaultWriteObject writes; 0 is
	 * the value getSerializedInlineQoS treats as needing no status info.
	 */
	public int kind;
	public transient DDSIInstanceHandle instanceHandle;
	private transient Data data_value;
	public transient boolean read = false;
	public transient Time writer_timestamp;
	public transient Time reader_timestamp;
	/**
	 * Null until fragmentData finds fragmentation needed; after that it is keyed by fragment
	 * number, starting at 1.
	 */
	private transient TLongObjectMap<DataFrag> fragments = null;
	public transient OwnershipStrength strength = null;
	public transient MessageHeader context = null;
	public transient boolean sent = false;

	public transient DDSIConfiguration conf;

	public CacheChange(DDSIConfiguration conf){
		// Sequence numbers start at 1 unless they are set later through the public field.
		this.sequenceNumber = 1;
		this.conf = conf;
	}

	/**
	 * @return the reader_timestamp
	 */
	@Override
	public Time getReaderTimestamp() {
		return reader_timestamp;
	}

	@Override
	public void setData_value(Data data) {
		data_value = data;
	}

	@Override
	public Data getData_value() {
		return data_value;
	}

	@Override
	public int compareTo(CacheChange arg0) {
		// Compares by sequence number only, which keeps it consistent with equals and hashCode.
		if(this.sequenceNumber > arg0.sequenceNumber) return(1);
		else if(this.sequenceNumber < arg0.sequenceNumber) return(-1);
		else return(0);	
	}

	@Override
	public boolean equals(Object o){
		if((o instanceof CacheChange) && sequenceNumber ==((CacheChange)o).sequenceNumber){
			return(true);
		}
		else return(false);	
	}

	@Override
	public int hashCode(){
		// Keeps only the low 32 bits, so numbers that differ only above bit 31 collide; equal
		// numbers still hash alike.
		return((int)sequenceNumber);
	}

	// kind bits: 1 = disposed, 2 = unregistered; -1 means no status
	@Override
	public ChangeKind_t getKind(){
		// Both bits set, as in kind 3, gives disposed and unregistered; this test must come before
		// the single-bit checks, or 3 would report as disposed only.
		boolean purgedAndUnregistered = kind != -1 && (kind & 2) == 2 && (kind & 1) == 1;
		if(purgedAndUnregistered){
			return(ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED);	
		}
		if(ChangeKinds.isDisposed(kind)){
			return(ChangeKind_t.NOT_ALIVE_DISPOSED);	
		}
		boolean unregistered = kind != -1 && (kind & 2) == 2;
		if(unregistered){
			return(ChangeKind_t.NOT_ALIVE_UNREGISTERED);
		}
		return(ChangeKind_t.ALIVE);

	}

	@Override
	public void setKind(ChangeKind_t kind){
		// Inverse of getKind's mapping; any other argument, null included, leaves kind unchanged.
		if(kind == ChangeKind_t.ALIVE){
			this.kind = 0;
		}
		else if(kind == ChangeKind_t.NOT_ALIVE_UNREGISTERED){
			this.kind = 2;
		}
		else if(kind == ChangeKind_t.NOT_ALIVE_DISPOSED){
			this.kind = 1;
		}
		else if(kind == ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED){
			this.kind = 3;
		}		
	}

	/**
	 * Registered for parameter id 113, so decoded status info is stored as the raw bits received.
	 */
	public void setKind(int kind){
		this.kind = kind;
	}

	public void setOwnershipStrength(OwnershipStrength strength){
		this.strength = strength;
	}

	@Override
	public DDSIInstanceHandle getInstanceHandle() {
		return instanceHandle;
	}

	@Override
	public void setInstanceHandle(DDSIInstanceHandle instanceHandle) {
		this.instanceHandle = instanceHandle;
	}

	/**
	 * @return the read
	 */
	@Override
	public boolean isRead() {
		return read;
	}
	private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException {
		s.defaultReadObject();
		// Reads the payload length that writeObject put after the default fields, then exactly
		// that many bytes, which become a new Data over a dynamic buffer.
		int readable = s.readInt();
		ChannelBuffer buffer = new DynamicChannelBuffer(readable);
		buffer.writeBytes(s,readable);
		data_value = new Data(buffer);

	}

	private void writeObject(ObjectOutputStream s) throws IOException
	{
		// data_value must be non-null. getBytes copies the payload without moving its reader
		// index, so the readable bytes stay available afterwards.
		s.defaultWriteObject();
		s.writeInt(data_value.getSerializedPayload().readableBytes());
		data_value.getSerializedPayload().getBytes(data_value.getSerializedPayload().readerIndex(), s, data_value.getSerializedPayload().readableBytes());
	}

	public TLongObjectMap<DataFrag> getFragments() {
		return fragments;
	}

	DataFrag getFragmentData(long fragmentNumber) {
		return(fragments == null ? null : fragments.get(fragmentNumber));
	}

	public boolean isFragmentationNeeded(int fragSize){
		return data_value != null && data_value.getSerializedPayload() != null && data_value.getSerializedPayload().readableBytes() > fragSize;
	}

	public TLongObjectMap<DataFrag> fragmentData(int fragmentSize) {
		if(fragments == null){
			TLongObjectMap<DataFrag> map = new TLongObjectHashMap<DataFrag>();
			if(isFragmentationNeeded(fragmentSize)) {
				ChannelBuffer buffer = data_value.getSerializedPayload();
				DataFrag dF;
				ChannelBuffer buff;
				int currentIndex = buffer.readerIndex();
				int k = 1;
				while(buffer.readableBytes() > fragmentSize){
					// Wraps the backing array without copying, so each fragment shares memory with
					// the payload, and the payload must be array-backed. For example, with 2500
					// readable bytes and fragmentSize 1000, this loop makes fragments 1 and 2 of
					// 1000 bytes each.
					ChannelBuffer dwbuff = ChannelBuffers.wrappedBuffer(buffer.order(), buffer.array(),buffer.arrayOffset() + buffer.readerIndex(), fragmentSize);
					// Advancing the reader index is what moves the loop forward; the saved index
					// is restored below.
					buffer.readerIndex(buffer.readerIndex()+fragmentSize);
					dF = new DataFrag(dwbuff,k,this);
					map.put(dF.getFragmentNumber(),dF);
					k++;
				}

				// In the example, the remaining 500 bytes become fragment 3; with 2000 bytes the
				// loop stops at exactly 1000 readable bytes, so the last fragment is full-sized.
				if(buffer.readableBytes() > 0){
					buff = ChannelBuffers.wrappedBuffer(buffer.order(), buffer.array(),buffer.arrayOffset()+buffer.readerIndex(),buffer.readableBytes());
					dF = new DataFrag(buff,k,this);
					map.put(dF.getFragmentNumber(),dF);
				}

				// Restores the reader index so the payload can still be read whole after
				// fragmenting.
				buffer.readerIndex(currentIndex);
				fragments = map;
				return fragments;
			}
			// If the payload fits or is absent, this returns null and leaves fragments unset, so
			// each later call checks again.
			return null;
		}
		return fragments;
	}

	@Override
	public Time getWriterTimestamp() {
		return writer_timestamp;
	}

	@Override
	public void setWriterTimestamp(Time timestamp) {
		writer_timestamp = timestamp;
	}

	public ChannelBuffer getSerializedInlineQoS(){
		if(this.getData_value() instanceof InlineQosData) {
			return ((InlineQosData)getData_value()).getSerializedInlineQoS();
		}else if(instanceHandle != null || kind != 0){
			List<TypedParameter> parameters = new ArrayList<TypedParameter>();
			if(conf.WRITERS_SEND_KEY_HASH.value && instanceHandle != null){
				TypedParameter p_keyhash = new TypedParameter(112,instanceHandle);
				parameters.add(p_keyhash);
			}
			if(kind != 0){
				TypedParameter status_info = new TypedParameter(113,Integer.valueOf(kind));
				parameters.add(status_info);
			}
			// Starts with capacity 100; Netty's dynamic buffer grows if the parameters need more.
			DynamicChannelBuffer ser_qos = new DynamicChannelBuffer(100);
			ParameterListCodec.writeParameters(ser_qos, parameters);
			return(ser_qos);
		}
		return(null);	
	}

	@Override
	public DDSIInstanceHandle getWriterInstanceHandle() {
		// The writer's GUID serves as its instance handle.
		return this.writerGuid;
	}

	@Override
	public OwnershipStrength getStrength() {
		return this.strength;
	}

	@Override
	public long getSequenceNumber() {
		return sequenceNumber;
	}

	@Override
	public String getPeerPrincipalName() {
		// Peer identity comes from the security session of the message header stored in context;
		// if there is no context or session, or the peer is unverified, this returns null.
		if (context != null && context.securitySession != null) {
			try {
				return context.securitySession.getPeerPrincipal().getName();
			} catch (SSLPeerUnverifiedException e) {
				LOG.error("Unable to get peer principal name : Peer's identity has not been verified (SSL session is {})", 
						context.securitySession.isValid() ? "valid" : "unvalid");
				return null;
			}
		}else{
			return null;
		}
	}

	@Override
	public Certificate[] getPeerCertificates() {
		// Follows the same null rules as getPeerPrincipalName.
		if (context != null && context.securitySession != null) {
			try {
				return context.securitySession.getPeerCertificates();
			} catch (SSLPeerUnverifiedException e) {
				LOG.error("Unable to get peer certificates : Peer's identity has not been verified (SSL session is {})", 
						context.securitySession.isValid() ? "valid" : "unvalid");
				return null;
			}
		}else{
			return null;
		}
	}
}
