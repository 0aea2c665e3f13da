/*
 * Holds what discovery learned about a remote endpoint, and turns it into a parameter-list payload
 * and back. On receipt, readPayLoad checks the two-byte encapsulation scheme, wraps the rest of
 * the buffer in the matching byte order, and passes it to ParameterListCodec. It passes along a
 * static table that maps each parameter id to a setter, so each recognised parameter lands in a
 * field, a list, a locator array or the QoS map. getSerializedPayload walks the same fields the
 * other way, writing a parameter id before each value and ending with the QoS entries. The ids in
 * the table and the ids written out must stay in step for a round trip to restore the same data.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.EndpointData;
import com.quavivex.cafe.ddsi.entities.struct.EntityLocators;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.impl.MessageHeader;
import com.quavivex.cafe.ddsi.messages.parameters.BooleanCodec;
import com.quavivex.cafe.ddsi.messages.parameters.GuidCodec;
import com.quavivex.cafe.ddsi.messages.parameters.IntegerCodec;
import com.quavivex.cafe.ddsi.messages.parameters.LocatorSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterListCodec;
import com.quavivex.cafe.ddsi.messages.parameters.ShortBytesSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.StringCodec;
import com.quavivex.cafe.ddsi.messages.parameters.StructEntrySerializer;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.VendorIds;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.lang.reflect.Method;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;
import org.slf4j.Logger;

/**
 * Getters hand back the stored arrays, lists and map themselves, not copies, so a caller that
 * changes them changes this object.
 */
public class DiscoveredEndpointData 
extends GuidDiscoveredData
implements EndpointData 
{

	private static final Logger LOG = Loggers.msgsLogger;	

	/**
	 * Filled once by the static block and shared by every instance; the shown code only reads it
	 * after that.
	 */
	private static TIntObjectMap<Method> methodsByParameterId =
			new TIntObjectHashMap<Method>();

	public String type_name = null;
	public String topic_name = null;
	public GUID_t remoteGuid = null;
	/**
	 * Keyed by each parameter's own pid, so a second parameter with the same pid replaces the
	 * first.
	 */
	public TLongObjectMap<TypedParameter<?>> QoS;
	/**
	 * Null until the first supported locator is added; each add replaces the array with a new one
	 * that is one slot longer.
	 */
	public Locator[] unicastLocatorList = null;
	public Locator[] multicastLocatorList = null;
	public String name = null;
	public GUID_t parentGuid = null;
	/**
	 * Null until the first addClusterID call; it holds one entry per received parameter, in
	 * arrival order, with duplicates kept.
	 */
	public List<String> clusterID = null;
	public String partCertName = null;
	public String clusterCertName = null;
	public EntityLocators routingLocator = null;
	public List<Integer> serviceLevel = null;
	/**
	 * The inline-QoS parameter is written only when both this and expectsInlineQoS are true.
	 */
	protected boolean hasInlineQoS = false;
	public boolean expectsInlineQoS = false;

	// parameter id -> setter invoked when reading a received parameter list
	static
	{
		// getMethod resolves public methods, including inherited ones. If any lookup throws, the
		// catch ends the whole block, so ids after the failing entry stay absent from the table.
		try
		{
			methodsByParameterId.put(21,
					DiscoveredEndpointData.class.getMethod("setProtocolVersion", byte[].class));
			methodsByParameterId.put(22,
					DiscoveredEndpointData.class.getMethod("setVendorId", byte[].class));			
			methodsByParameterId.put(90,
					DiscoveredEndpointData.class.getMethod("setRemoteGuid", GUID_t.class));
			methodsByParameterId.put(5,
					DiscoveredEndpointData.class.getMethod("setTopic_name", String.class));
			methodsByParameterId.put(7,
					DiscoveredEndpointData.class.getMethod("setType_name", String.class));			
			methodsByParameterId.put(67,
					DiscoveredEndpointData.class.getMethod("setExpectsInlineQoS", boolean.class));
			methodsByParameterId.put(47,
					DiscoveredEndpointData.class.getMethod("addUnicastLocator", Locator.class));
			methodsByParameterId.put(48,
					DiscoveredEndpointData.class.getMethod("addMulticastLocator", Locator.class));
			methodsByParameterId.put(98,
					DiscoveredEndpointData.class.getMethod("setName", String.class));
			methodsByParameterId.put(82,
					DiscoveredEndpointData.class.getMethod("setParentGuid", GUID_t.class));
			methodsByParameterId.put(32787,
					DiscoveredEndpointData.class.getMethod("addClusterID", String.class));
			methodsByParameterId.put(32791,
					DiscoveredEndpointData.class.getMethod("setPartCertName", String.class));
			methodsByParameterId.put(32792,
					DiscoveredEndpointData.class.getMethod("setClusterCertName", String.class));
			methodsByParameterId.put(32804,
					DiscoveredEndpointData.class.getMethod("setRoutingLocator", EntityLocators.class));
			methodsByParameterId.put(32793,
					DiscoveredEndpointData.class.getMethod("addServiceLevel", int.class));


			// All of these ids go to setQoS, which files the parameter object under its own pid
			// rather than decoding it into a field.
			methodsByParameterId.put(29,
					DiscoveredEndpointData.class.getMethod("setQoS", TypedParameter.class));
			methodsByParameterId.put(30,
					DiscoveredEndpointData.class.getMethod("setQoS", TypedParameter.class));
			methodsByParameterId.put(35,
					DiscoveredEndpointData.class.getMethod("setQoS", TypedParameter.class));
			methodsByParameterId.put(39,
					DiscoveredEndpointData.class.getMethod("setQoS", TypedParameter.class));

			methodsByParameterId.put(27,
					DiscoveredEndpointData.class.getMethod("setQoS", TypedParameter.class));
			methodsByParameterId.put(26,
					DiscoveredEndpointData.class.getMethod("setQoS", TypedParameter.class));
			methodsByParameterId.put(43,
					DiscoveredEndpointData.class.getMethod("setQoS", TypedParameter.class));
			methodsByParameterId.put(37,
					DiscoveredEndpointData.class.getMethod("setQoS", TypedParameter.class));

			methodsByParameterId.put(64,
					DiscoveredEndpointData.class.getMethod("setQoS", TypedParameter.class));
			methodsByParameterId.put(65,
					DiscoveredEndpointData.class.getMethod("setQoS", TypedParameter.class));
			methodsByParameterId.put(31,
					DiscoveredEndpointData.class.getMethod("setQoS", TypedParameter.class));
			methodsByParameterId.put(6,
					DiscoveredEndpointData.class.getMethod("setQoS", TypedParameter.class));

			methodsByParameterId.put(33,
					DiscoveredEndpointData.class.getMethod("setQoS", TypedParameter.class));
			methodsByParameterId.put(41,
					DiscoveredEndpointData.class.getMethod("setQoS", TypedParameter.class));
			methodsByParameterId.put(4,
					DiscoveredEndpointData.class.getMethod("setQoS", TypedParameter.class));
			methodsByParameterId.put(73,
					DiscoveredEndpointData.class.getMethod("setQoS", TypedParameter.class));

			methodsByParameterId.put(45,
					DiscoveredEndpointData.class.getMethod("setQoS", TypedParameter.class));
			methodsByParameterId.put(44,
					DiscoveredEndpointData.class.getMethod("setQoS", TypedParameter.class));
			methodsByParameterId.put(46,
					DiscoveredEndpointData.class.getMethod("setQoS", TypedParameter.class));
			methodsByParameterId.put(32770,
					DiscoveredEndpointData.class.getMethod("setQoS", TypedParameter.class));

			methodsByParameterId.put(32771,
					DiscoveredEndpointData.class.getMethod("setQoS", TypedParameter.class));
			methodsByParameterId.put(32783,
					DiscoveredEndpointData.class.getMethod("setQoS", TypedParameter.class));
			methodsByParameterId.put(32784,
					DiscoveredEndpointData.class.getMethod("setQoS", TypedParameter.class));
			methodsByParameterId.put(32785,
					DiscoveredEndpointData.class.getMethod("setQoS", TypedParameter.class));
		}

		catch(Exception e)
		{
			LOG.error("Unable to initialise DiscoveredData parameter setters");
		}
	}

	protected DiscoveredEndpointData()
	{	
		// Only this constructor creates the map; setQoS, getQoS and getSerializedPayload assume it
		// is non-null.
		QoS = new TLongObjectHashMap<TypedParameter<?>>();
	}

	/**
	 * Copies references, not contents, so the QoS map and the cluster and service-level lists are
	 * shared with the source, and setQoS or addClusterID on either object is seen by both. Locator
	 * adds replace the array, so they stop being shared after the first add.
	 */
	protected DiscoveredEndpointData(DiscoveredEndpointData e)
	{
		vendorId = e.vendorId;
		type_name = e.type_name;
		topic_name = e.topic_name;
		remoteGuid = e.remoteGuid;
		QoS = e.QoS;
		unicastLocatorList = e.unicastLocatorList;
		multicastLocatorList = e.multicastLocatorList;
		name = e.name;
		parentGuid = e.parentGuid;
		clusterID = e.clusterID;
		partCertName = e.partCertName;
		clusterCertName = e.clusterCertName;
		routingLocator = e.routingLocator;
		serviceLevel = e.serviceLevel;
	}

	@Override
	public String getType_name() 
	{
		return type_name;
	}

	public void setType_name(String type_name) 
	{
		this.type_name = type_name;
	}

	@Override
	public String getTopic_name() 
	{
		return topic_name;
	}

	public void setTopic_name(String topic_name)
	{
		this.topic_name = topic_name;
	}

	@Override
	public GUID_t getGuid()
	{
		return remoteGuid;
	}

	public void setRemoteGuid(GUID_t remoteGuid) 
	{
		this.remoteGuid = remoteGuid;
	}

	@Override
	public boolean isExpectsInlineQoS() 
	{
		return expectsInlineQoS;
	}

	public void setExpectsInlineQoS(boolean expectsInlineQoS) 
	{
		this.expectsInlineQoS = expectsInlineQoS;
	}

	@Override
	public Locator[] getUnicastLocatorList() 
	{
		return unicastLocatorList;
	}

	public void setUnicastLocatorList(Locator[] unicastLocatorList)
	{
		this.unicastLocatorList = unicastLocatorList;
	}

	public void addUnicastLocator(Locator l)
	{
		// Locators whose kind is not supported are dropped without any signal. Example: with two
		// stored locators, size is 2, a three-slot array is made, the two are copied in, and the
		// new one goes into slot 2.
		if(l.isLocatorKindSupported())
		{
			int size = unicastLocatorList == null ? 0 : unicastLocatorList.length;
			Locator[] n = new Locator[size+1];
			if(unicastLocatorList != null)
				System.arraycopy(unicastLocatorList, 0, n, 0, size);
			n[size] = l;
			unicastLocatorList = n;
		}
	}

	@Override
	public Locator[] getMulticastLocatorList() 
	{
		return multicastLocatorList;
	}

	public void setMulticastLocatorList(Locator[] multicastLocatorList) 
	{
		this.multicastLocatorList = multicastLocatorList;
	}

	public void addMulticastLocator(Locator l)
	{
		// Same rule as addUnicastLocator: unsupported kinds are dropped, and the array grows by
		// one on each call.
		if(l.isLocatorKindSupported())
		{
			int size = multicastLocatorList == null ? 0 : multicastLocatorList.length;
			Locator[] n = new Locator[size+1];
			if(multicastLocatorList != null)
				System.arraycopy(multicastLocatorList, 0, n, 0, size);
			n[size] = l;
			multicastLocatorList = n;
		}
	}

	@Override
	public String getName() 
	{
		return name;
	}

	public void setName(String name) 
	{
		this.name = name;
	}

	@Override
	public GUID_t getParentGuid() 
	{
		return parentGuid;
	}

	public void setParentGuid(GUID_t parentGuid)
	{
		this.parentGuid = parentGuid;
	}

	@Override
	public List<String> getClusterID() 
	{
		return clusterID;
	}

	public void addClusterID(String clusterID) 
	{
		// Created lazily, so getClusterID returns null, not an empty list, when no cluster id was
		// received.
		if(this.clusterID == null)
			this.clusterID = new ArrayList<String>();
		this.clusterID.add(clusterID);
	}

	@Override
	public String getPartCertName() 
	{
		return partCertName;
	}

	public void setPartCertName(String partCertName) 
	{
		this.partCertName = partCertName;
	}

	@Override
	public String getClusterCertName() 
	{
		return clusterCertName;
	}

	public void setClusterCertName(String clusterCertName) 
	{
		this.clusterCertName = clusterCertName;
	}

	public void setQoS(TypedParameter<?> qos)
	{
		// A later parameter with the same pid overwrites the earlier one.
		QoS.put(qos.getPid(), qos);
	}

	@Override
	public List<QosPolicy> getQoS()
	{
		// Builds a new list on each call, in the map's iteration order. Values that are not
		// QosPolicy instances stay in the map but are left out of the list.
		List<QosPolicy> qosies = new ArrayList<QosPolicy>();
		for(TypedParameter<?> param : QoS.valueCollection())
		{
			Object o = param.getValue();
			if(o instanceof QosPolicy)
				qosies.add((QosPolicy)o);
		}
		return qosies;
	}

	@Override
	public byte[] getVendorId() 
	{
		return vendorId;
	}

	public EntityLocators getRoutingLocator()
	{
		return routingLocator;
	}

	public void setRoutingLocator(EntityLocators routingLocator) 
	{
		this.routingLocator = routingLocator;
	}

	public List<Integer> getSeviceLevel() 
	{
		return serviceLevel;
	}

	public void addServiceLevel(int serviceLevel) 
	{
		// Created lazily like clusterID, so getSeviceLevel returns null until the first add.
		if(this.serviceLevel == null)
			this.serviceLevel = new ArrayList<Integer>();
		this.serviceLevel.add(serviceLevel);
	}

	@Override
	public ChannelBuffer getSerializedPayload()
	{
		// A payload is built only when statusInfo is -1; any other value returns null.
		if(statusInfo == -1)
		{
			// Starts at 100 bytes and grows as values are written.
			DynamicChannelBuffer cb = new DynamicChannelBuffer(100);
			// Four-byte encapsulation header: a zero byte, then a scheme byte chosen from the
			// buffer's byte order (3 for little-endian, 2 for big-endian, the parameter-list cases
			// readPayLoad accepts), then two zero option bytes that readPayLoad skips.
			cb.writeByte(0);
			cb.writeByte((cb.order() == ByteOrder.LITTLE_ENDIAN) ? 0x03 : 0x02);
			cb.writeShort(0);

			// Each parameter is written as its id, as a short, followed by the codec's encoding of
			// the value. Protocol version and vendor id are written unconditionally.
			cb.writeShort(21);
			ShortBytesSerializer.getInstance().write(cb, protocolVersion);
			cb.writeShort(22);
			ShortBytesSerializer.getInstance().write(cb, vendorId);
			// One parameter per service level, in list order, so the repeated ids rebuild the list
			// through addServiceLevel on read.
			if(serviceLevel != null)
			{
				for(int sl : serviceLevel)
				{
					cb.writeShort(32793);
					IntegerCodec.getInstance().write(cb, sl);
				}
			}
			
			// GUID, topic name and type name are written with no null check.
			cb.writeShort(90);
			GuidCodec.getInstance().write(cb, remoteGuid);

			cb.writeShort(5);
			StringCodec.getInstance().write(cb, topic_name);

			cb.writeShort(7);
			StringCodec.getInstance().write(cb, type_name);

			// The flag is written only when true; when it is omitted, a reader keeps its default
			// of false.
			if(hasInlineQoS && expectsInlineQoS)
			{
				cb.writeShort(67);
				BooleanCodec.getInstance().write(cb, expectsInlineQoS);
			}
			// Each locator gets its own parameter, which matches addUnicastLocator and
			// addMulticastLocator taking one locator per call on read.
			if(unicastLocatorList != null)
				for(Locator l : unicastLocatorList)
				{
					cb.writeShort(47);
					LocatorSerializer.getInstance().write(cb, l);
				}

			if(multicastLocatorList != null)
				for(Locator l : multicastLocatorList)
				{
					cb.writeShort(48);
					LocatorSerializer.getInstance().write(cb, l);
				}

			// Optional values are written only when non-null, so fields that were absent stay null
			// after a round trip.
			if(name != null)
			{
				cb.writeShort(98);
				StringCodec.getInstance().write(cb, name);
			}

			if(parentGuid!= null)
			{
				cb.writeShort(82);
				GuidCodec.getInstance().write(cb, parentGuid);
			}

			if(clusterID!= null)
			{
				for(String cid : clusterID)
				{
					cb.writeShort(32787);
					StringCodec.getInstance().write(cb, cid);
				}
			}

			if(partCertName!= null)
			{
				cb.writeShort(32791);
				StringCodec.getInstance().write(cb, partCertName);
			}

			if(clusterCertName!= null)
			{
				cb.writeShort(32792);
				StringCodec.getInstance().write(cb, clusterCertName);
			}

			if(routingLocator!= null)
			{
				cb.writeShort(32804);
				StructEntrySerializer.getInstance().write(cb, routingLocator);
			}

			// The QoS entries go last, in map iteration order, written by ParameterListCodec.
			ParameterListCodec.writeParameters(cb, QoS.valueCollection());
			return cb;
		}
		return null;
	}

	public void readPayLoad(ChannelBuffer cb, MessageHeader context) 
	{	
		// The context is stored even when cb is null.
		this.context = context;
		if(cb != null)
		{
			// These two reads advance cb's reader index; the two option bytes after them are
			// skipped by the offset below rather than read.
			byte encoding1 = cb.readByte();
			byte encoding2 = cb.readByte();

			if(encoding1 != 0)
			{
				LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}", String.format("0x%02X%02X", encoding1, encoding2));
				return;
			}

			ChannelBuffer payload;

			// Cases 0 and 2 both give a big-endian view, and cases 1 and 3 a little-endian one;
			// plain and parameter-list schemes are treated alike and both go to the parameter-list
			// reader. The view wraps cb's backing array without copying, so cb must be
			// array-backed. Example: arrayOffset 0, readerIndex 2 after the reads and 18 readable
			// bytes give a 16-byte view starting at index 4.
			switch(encoding2)
			{
			case 0: // CDR_BE;
				payload = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, cb.array(), cb.arrayOffset() + cb.readerIndex() + 2, cb.readableBytes() - 2);
				break;
			case 1: // CDR_LE
				payload = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, cb.array(), cb.arrayOffset() + cb.readerIndex() + 2, cb.readableBytes() - 2);
				break;
			case 2: //PL_CDR_BE
				payload = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, cb.array(), cb.arrayOffset() + cb.readerIndex() + 2, cb.readableBytes() - 2);
				break;
			case 3: //PL_CDR_LE
				payload = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, cb.array(), cb.arrayOffset() + cb.readerIndex() + 2, cb.readableBytes() - 2);
				break;
			default:
				LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}", String.format("0x%02X%02X", encoding1, encoding2));
				return;
			}
			// A null context counts as no friend vendor. The flag goes to ParameterListCodec
			// together with this object and the setter table.
			boolean friendVendor = context != null && VendorIds.matchesFriendVendorId(context.vendorIdMajor, context.vendorIdMinor);
			ParameterListCodec.readParametersInto(payload, this, methodsByParameterId, friendVendor);
		}
	}
}
