/*
 * Declares one entry of a history cache. The change kind, instance handle and data value are
 * settable, and the entry also exposes writer and reader timestamps, a read flag, the writer
 * handle, ownership strength, sequence number and peer principal name. DDSIQueueHistoryCache reads
 * sequence numbers through the entities implementation's field, so entries it holds must be that
 * class.
 */
package com.quavivex.cafe.ddsi;

import java.io.Serializable;

import org.omg.dds.core.Time;
import org.omg.dds.core.policy.OwnershipStrength;

public interface CacheChange extends Serializable{
	public ChangeKind_t getKind();
	public void setKind(ChangeKind_t kind);
	public DDSIInstanceHandle getInstanceHandle();
	public void setInstanceHandle(DDSIInstanceHandle instanceHandle);
	public void setData_value(Data data_value);
	public Data getData_value();
	public Time getWriterTimestamp();
	public void setWriterTimestamp(Time writerTimestamp);
	public Time getReaderTimestamp();
	public boolean isRead();
	public DDSIInstanceHandle getWriterInstanceHandle();
	public OwnershipStrength getStrength();
	public long getSequenceNumber();
	public String getPeerPrincipalName();
}
