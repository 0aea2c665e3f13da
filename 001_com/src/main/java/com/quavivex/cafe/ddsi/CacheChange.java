package com.quavivex.cafe.ddsi;

import java.io.Serializable;
import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.omg.dds.core.Time;
import org.omg.dds.core.policy.OwnershipStrength;

/**
 * One change held in a cache. Kind, instance handle, payload and writer timestamp can be set here;
 * reader timestamp, read state and sequence number are read-only through this interface.
 */
public interface CacheChange extends Serializable{
    
    ChangeKind_t getKind();
    void setKind(ChangeKind_t kind);
    
    DDSIInstanceHandle getInstanceHandle();
    void setInstanceHandle(DDSIInstanceHandle instanceHandle);
    
    void setData_value(Data data_value);
    Data getData_value();
    
    Time getWriterTimestamp();
    void setWriterTimestamp(Time srcTimestamp);
    
    Time getReaderTimestamp();
    
    boolean isRead();
    
    DDSIInstanceHandle getWriterInstanceHandle();
    
    // extra field holding the ownership strength
    OwnershipStrength getStrength();

    // Cache Sequence Number
    long getSequenceNumber();
    
    // This is an extra field added to store the publication sender's Certificate Subject name
    public String getPeerPrincipalName();
    
    // This is an extra field added to store the publication sender's Certificate Chain
    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException;
}
