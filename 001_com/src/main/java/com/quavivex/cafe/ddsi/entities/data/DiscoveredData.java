/*
 * Holds the protocol version, vendor id, key hash and status info shared by discovered entities,
 * and carries the last two through inline QoS. Reading rewinds the buffer and passes it to
 * ParameterListCodec with a static table mapping parameter ids to setters. Writing emits the same
 * two ids in that order, followed by the list terminator. Subclasses decide how a key hash is
 * decoded from and encoded to the wire.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.ddsi.entities.struct.ProtocolVersions;
import com.quavivex.cafe.ddsi.messages.impl.MessageHeader;
import com.quavivex.cafe.ddsi.messages.parameters.IntegerCodec;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterListCodec;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.VendorIds;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.lang.reflect.Method;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.slf4j.Logger;

/**
 * Base class for discovered entity data
 *
 */
public abstract class DiscoveredData<T extends DDSIInstanceHandle> extends EntityData
{
	private static final Logger LOG = Loggers.msgsLogger;

	public MessageHeader context;
	public byte[] protocolVersion = ProtocolVersions.CURRENT;
	public byte[] vendorId = DDSIConfiguration.VENDOR_ID_CAFE;
	public T keyHash = null;
	/**
	 * While this holds -1, getSerializedInlineQoS leaves out parameter 0x71.
	 */
	public int statusInfo = -1; // Not set yet


	/**
	 * Static and shared by every instance; handed to ParameterListCodec so each recognised
	 * parameter id reaches its setter.
	 */
	private static TIntObjectMap<Method> parameterSetters = new TIntObjectHashMap<Method>();

	static
	{
		try
		{
			// 0x70: key hash parameter, 0x71: status info parameter
			parameterSetters.put(0x70, DiscoveredData.class.getDeclaredMethod("setKeyHash", KeyHash_t.class));
			// getMethod needs setStatusInfo to be public; the abstract setKeyHash found through
			// getDeclaredMethod still runs the subclass override when invoked, because reflective
			// calls dispatch virtually.
			parameterSetters.put(0x71, DiscoveredData.class.getMethod("setStatusInfo", int.class));
		}
		catch (Exception e)
		{
			LOG.error("Unable to initialise DiscoveredData parameter setters");
			e.printStackTrace();
		}
	}

	public abstract void setKeyHash(KeyHash_t keyHash);

	public abstract void writeKeyHash(ChannelBuffer buffer);

	public byte[] getProtocolVersion()
	{
		return protocolVersion;
	}

	public void setProtocolVersion(byte[] protocolVersion)
	{

		this.protocolVersion = protocolVersion;
	}


	public byte[] getVendorId()
	{
		return vendorId;
	}


	public void setVendorId(byte[] vendorId)
	{
		this.vendorId = vendorId;
	}

	public void setStatusInfo(int statusInfo)
	{
		this.statusInfo = statusInfo;
	}

	public void readInlineQoS(ChannelBuffer inlineQoS)
	{
		if (inlineQoS != null)
		{
			// Rewinds to the marked reader index so that an earlier read of the same buffer does
			// not make parameters get skipped.
			inlineQoS.resetReaderIndex();
			// vendorId should be set before this call, since the friend-vendor check on it is
			// passed to the codec.
			ParameterListCodec.readParametersInto(inlineQoS, this, parameterSetters, VendorIds.isFriendVendor(vendorId));
		}
	}

	@Override
	public ChannelBuffer getSerializedInlineQoS()
	{
		// Inline QoS is built when key hash or status info is set; otherwise null is
		// returned.
		if (keyHash == null && statusInfo == -1)
		{
			return null;
		}
		// 100 is only the starting capacity; the dynamic buffer grows as parameters are written.
		ChannelBuffer data = new DynamicChannelBuffer(100);
		if (keyHash != null)
		{
			// Each parameter starts with its 16-bit id; the key hash writer or integer codec
			// writes the rest.
			data.writeShort(0x70);
			writeKeyHash(data);
		}
		if (statusInfo != -1)
		{
			data.writeShort(0x71);
			IntegerCodec.getInstance().write(data, statusInfo);
		}
		// Sentinel terminating the parameter list
		data.writeShort(0x0001);
		// With only status info set, the output is id 0x71, the codec's bytes, then 0x0001 and
		// 0x0000.
		data.writeShort(0x0000);

		return data;
	}
}
