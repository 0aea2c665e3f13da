/*
 * Base for discovered entity data that carries a typed key hash, protocol version, vendor ID and
 * status info, and turns the key hash and status info into an inline QoS parameter list and back.
 * Reading goes through a static map from parameter ID to reflective setter, which
 * ParameterRegistry applies to this object. Writing builds the list directly and ends it with a
 * sentinel. Subclasses decide how a wire key hash becomes the key type T and how it is written
 * back.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.ddsi.entities.struct.ProtocolConstants;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterCodecs;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterRegistry;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.LoggerHolder;
import com.quavivex.cafe.utils.history.HistoryCache;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.lang.reflect.Method;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.slf4j.Logger;

public abstract class DiscoveredData<T extends DDSIInstanceHandle> extends DataValue
{
    private static final Logger LOG = LoggerHolder.LOG ;
    /**
     * Built once when the class loads and shared by every instance; keys are inline QoS parameter
     * IDs and values are the setters ParameterRegistry calls with decoded values.
     */
    private static TIntObjectMap<Method> parameterSetters = new TIntObjectHashMap<Method>() ;

    static
    {
	// If a lookup throws, the error is logged and the map keeps only the entries put before the
	// failure.
	try
	{
	    parameterSetters.put(0x0070, // PID_KEY_HASH
		    DiscoveredData.class.getDeclaredMethod("setKeyHash", KeyHash_t.class)) ;
	    parameterSetters.put(0x71, // PID_STATUS_INFO
		    DiscoveredData.class.getMethod("setStatusInfo", int.class)) ;
	}
	catch (Exception e)
	{
	    LOG.error("Unable to initialise DiscoveredData parameter setters") ;
	    e.printStackTrace();
	}
    }

    public abstract void setKeyHash(KeyHash_t keyHash) ;
    public abstract void writeKeyHash(ChannelBuffer out) ;

    public byte[] getProtocolVersion()
    {
	return protocolVersion ;
    }
    public void setProtocolVersion(byte[] protocolVersion)
    {
	this.protocolVersion = protocolVersion ;
    }
    public byte[] getVendorId()
    {
	return vendorId ;
    }
    public void setVendorId(byte[] vendorId)
    {
	this.vendorId = vendorId ;
    }
    public void setStatusInfo(int statusInfo)
    {
	this.statusInfo = statusInfo ;
    }
    public byte[] protocolVersion = ProtocolConstants.PROTOCOL_2_1 ;
    public byte[] vendorId = DDSIConfiguration.VENDOR_ID_CAFE ;

    public T keyHash = null ;
    /**
     * -1 marks status info as absent; both getSerializedInlineQoS and subclass payload writers
     * test for this value.
     */
    public int statusInfo = -1 ;

    /**
     * A null buffer is ignored; otherwise reading restarts at the buffer's marked reader index.
     * The vendor flag comes from the current vendorId, so set vendorId before calling.
     */
    public void readInlineQoS(ChannelBuffer in)
    {
	if( in != null )
	{
	    in.resetReaderIndex() ;
	    ParameterRegistry
	    .readParameterSetters(in, this, parameterSetters,
		    HistoryCache.BytePairComparer.isCafeVendor(vendorId)) ;
	}
    }

    @Override
	public ChannelBuffer getSerializedInlineQoS()
    {
	// Inline QoS is produced when key hash or status info is set; otherwise null is
	// returned.
	if( keyHash != null || statusInfo != -1 )
	{
	    // Example: a set key hash with statusInfo 5 gives PID_KEY_HASH, then PID_STATUS_INFO, then
	    // the sentinel (ID 1, length 0).
	    DynamicChannelBuffer buffer = new DynamicChannelBuffer(100) ;
	    if( keyHash != null )
	    {
		buffer.writeShort(0x0070) ; // PID_KEY_HASH
		writeKeyHash(buffer) ;
	    }
	    if( statusInfo != -1 )
	    {
		buffer.writeShort(0x0071) ; // PID_STATUS_INFO
		ParameterCodecs.getCodec().writeParameter(buffer, statusInfo) ;
	    }
	    // Sentinel
	    buffer.writeShort(1) ;
	    buffer.writeShort(0) ; // Length: 0

	    return buffer ;
	}
	else
	{
	    return null ;
	}
    }
}
