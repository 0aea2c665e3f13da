/*
 * Holds the parameter list of a discovered remote entity and converts it to and from a
 * parameter-list payload. A static table maps parameter ids to public setters; readPayLoad strips
 * the encapsulation header and hands the rest, this object and that table to ParameterList, which
 * calls the setter for each parameter it decodes. getSerializedPayload goes the other way: it
 * writes the fixed fields in a set order, the optional ones only when present, and every stored
 * QoS parameter last. Locators build up across parameters, so repeated ids 47 or 48 grow the
 * arrays instead of overwriting them.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;
import com.quavivex.cafe.ddsi.messages.parameters.BooleanParameter;
import com.quavivex.cafe.ddsi.messages.parameters.EntityKeyWriter;
import com.quavivex.cafe.ddsi.messages.parameters.EntityStructParameter;
import com.quavivex.cafe.ddsi.messages.parameters.FixedBytesParameter;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterList;
import com.quavivex.cafe.ddsi.messages.parameters.StringParameter;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.lang.reflect.Method;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.slf4j.Logger;

import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.VendorIds;

/**
 * Parameter list of a discovered entity.
 */
public class DiscoveredData extends KeyHashData {

    private static final Logger LOG = Loggers.msgsLogger;
	/**
	 * Shared by every instance and filled once in the static block, mapping a parameter id to the
	 * setter invoked for it. Ids for values with no field of their own all point at setQoS, so a
	 * new QoS id only needs an entry here to be kept in the QoS map.
	 */
	private static TIntObjectMap<Method> setterMethods = new TIntObjectHashMap<Method>();
	public String type_name = null;
	public String topic_name = null;
	public EntityKey remoteGuid = null;
	public TLongObjectMap<Parameter<?>> QoS;
	/**
	 * QoS parameters keyed by their own parameter id, so a repeated id keeps the last one read;
	 * written out after all other fields by getSerializedPayload.
	 */
	public Locator[] unicastLocatorList = null;
	/**
	 * Null until the first add; getSerializedPayload writes one parameter per element.
	 */
	public Locator[] multicastLocatorList = null;
	public String name = null;
	public EntityKey parentGuid = null;
	public String clusterID = null;
	public String partCertName = null;
	public String clusterCertName = null;
	/**
	 * Parameter 67 is serialized only when this and expectsInlineQoS are both true; reading id 67
	 * sets only expectsInlineQoS.
	 */
	protected boolean hasInlineQoS = false; 
	public boolean expectsInlineQoS = false;
	
    static {
        // getMethod finds public methods, inherited ones included, by exact parameter types; if
        // any lookup throws, the entries put before it stay, the rest are skipped, and only the
        // log line shows it.
        try {
            setterMethods.put(21, DiscoveredData.class.getMethod("setProtocolVersion", byte[].class));
            setterMethods.put(22, DiscoveredData.class.getMethod("setVendorId", byte[].class));
            
            setterMethods.put(90, DiscoveredData.class.getMethod("setRemoteGuid", EntityKey.class));
            setterMethods.put(5, DiscoveredData.class.getMethod("setTopic_name", String.class));
            setterMethods.put(7, DiscoveredData.class.getMethod("setType_name", String.class));
            setterMethods.put(67, DiscoveredData.class.getMethod("setExpectsInlineQoS", boolean.class));
            // Ids 47 and 48 map to add methods rather than setters, so each occurrence in a
            // payload appends one locator.
            setterMethods.put(47, DiscoveredData.class.getMethod("addUnicastLocator", Locator.class));
            setterMethods.put(48, DiscoveredData.class.getMethod("addMulticastLocator", Locator.class));
            setterMethods.put(98, DiscoveredData.class.getMethod("setName", String.class));
            setterMethods.put(82, DiscoveredData.class.getMethod("setParentGuid", EntityKey.class));
            setterMethods.put(32787, DiscoveredData.class.getMethod("setClusterID", String.class));
            setterMethods.put(32791, DiscoveredData.class.getMethod("setPartCertName", String.class));
            setterMethods.put(32792, DiscoveredData.class.getMethod("setClusterCertName", String.class));

            // QoS parameters
            setterMethods.put(29, DiscoveredData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(30, DiscoveredData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(35, DiscoveredData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(39, DiscoveredData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(27, DiscoveredData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(26, DiscoveredData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(43, DiscoveredData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(37, DiscoveredData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(64, DiscoveredData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(65, DiscoveredData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(31, DiscoveredData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(6, DiscoveredData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(33, DiscoveredData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(41, DiscoveredData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(4, DiscoveredData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(73, DiscoveredData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(45, DiscoveredData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(44, DiscoveredData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(46, DiscoveredData.class.getMethod("setQoS", Parameter.class));
            
            // Vendor-specific parameters
            setterMethods.put(32770, DiscoveredData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(32771, DiscoveredData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(32783, DiscoveredData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(32784, DiscoveredData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(32785, DiscoveredData.class.getMethod("setQoS", Parameter.class));
        } catch (Exception e) {
            LOG.error("Unable to initialise DiscoveredData parameter setters");
        }
    }

    /**
     * Starts with an empty QoS map so setQoS works at once; every field declared here stays null
     * or false.
     */
    protected DiscoveredData() {
        super();
        QoS = new TLongObjectHashMap<Parameter<?>>();
    }

    /**
     * Copies references only: the QoS map is the same object as d's, so setQoS on either is seen
     * by both, while the add methods replace the locator arrays instead of changing them, so later
     * adds stay separate. partCertName, clusterCertName and both inline-QoS flags keep their
     * defaults.
     */
    protected DiscoveredData(DiscoveredData d) {
    	super();
        this.vendorId = d.vendorId;
        this.type_name = d.type_name;
        this.topic_name = d.topic_name;
        this.remoteGuid = d.remoteGuid;
        this.QoS = d.QoS;
        this.unicastLocatorList = d.unicastLocatorList;
        this.multicastLocatorList = d.multicastLocatorList;
        this.name = d.name;
        this.parentGuid = d.parentGuid;
        this.clusterID = d.clusterID;
    }

    public String getType_name() {
        return type_name;
    }

    public void setType_name(String type_name) {
        this.type_name = type_name;
    }

    public String getTopic_name() {
        return topic_name;
    }

    public void setTopic_name(String topic_name) {
        this.topic_name = topic_name;
    }

    public EntityKey getRemoteGuid() {
        return remoteGuid;
    }

    public void setRemoteGuid(EntityKey remoteGuid) {
        this.remoteGuid = remoteGuid;
    }

    public boolean isExpectsInlineQoS() {
        return expectsInlineQoS;
    }
    
    public void setExpectsInlineQoS(boolean expectsInlineQoS) {
    	this.expectsInlineQoS = expectsInlineQoS;
    }

    public Locator[] getUnicastLocatorList() {
        return unicastLocatorList;
    }

    public void setUnicastLocatorList(Locator[] unicastLocatorList) {
        this.unicastLocatorList = unicastLocatorList;
    }
    
    /**
     * Grows the array by one per call: with two locators held, a new array of three is made, the
     * two are copied to indexes 0 and 1 and the new one goes at 2. Duplicates and null are kept as
     * given.
     */
    public void addUnicastLocator(Locator unicastLocator) {
    	int len = (this.unicastLocatorList == null) ? 0 : this.unicastLocatorList.length;
        Locator[] tmp = new Locator[len + 1];
        if (this.unicastLocatorList != null) {
        	System.arraycopy(this.unicastLocatorList, 0, tmp, 0, len);
        }
        tmp[len] = unicastLocator;
        this.unicastLocatorList = tmp;
    }

    public Locator[] getMulticastLocatorList() {
        return multicastLocatorList;
    }

    public void setMulticastLocatorList(Locator[] multicastLocatorList) {
        this.multicastLocatorList = multicastLocatorList;
    }
    
    /**
     * Same one-element growth as addUnicastLocator, applied to the multicast list.
     */
    public void addMulticastLocator(Locator multicastLocator) {
    	int len = (this.multicastLocatorList == null) ? 0 : this.multicastLocatorList.length;
        Locator[] tmp = new Locator[len + 1];
        if (this.multicastLocatorList != null) {
        	System.arraycopy(this.multicastLocatorList, 0, tmp, 0, len);
        }
        tmp[len] = multicastLocator;
        this.multicastLocatorList = tmp;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String returnString)
    {
        this.name = returnString;
    }


    public EntityKey getParentGuid() {
        return parentGuid;
    }


    public void setParentGuid(EntityKey parentGuid) {
        this.parentGuid = parentGuid;
    }


    public String getClusterID() {
        return clusterID;
    }


    public void setClusterID(String clusterID) {
        this.clusterID = clusterID;
    }


    public String getPartCertName() {
        return partCertName;
    }


    public void setPartCertName(String partCertName) {
        this.partCertName = partCertName;
    }


    public String getClusterCertName() {
        return clusterCertName;
    }


    public void setClusterCertName(String clusterCertName) {
        this.clusterCertName = clusterCertName;
    }


	/**
	 * Stores under the parameter's own id, replacing any earlier entry with that id; a null
	 * argument throws NullPointerException at getParameterId.
	 */
	public void setQoS(Parameter<?> qosP) {
		QoS.put(qosP.getParameterId(), qosP);
	}

    @Override
    public ChannelBuffer getSerializedPayload() {
        if (statusInfo == 0xFFFFFFFF) {
			DynamicChannelBuffer buf = new DynamicChannelBuffer(100);
			// Write encapsulation scheme PL_CDR_LE or PL_CDR_BE
			buf.writeByte((byte)0);
			// The single-argument DynamicChannelBuffer constructor uses Netty's default big-endian
			// order, so this writes 0x02; testing the order keeps the scheme byte matching how the
			// values below are encoded.
			buf.writeByte((buf.order() == ByteOrder.LITTLE_ENDIAN) ? (byte)0x03 : (byte)0x02);
			// Write encapsulation options
			buf.writeShort((short)0);
			// Write protocol version
			buf.writeShort(21);
			FixedBytesParameter.getInstance().write(buf, protocolVersion);
			// Write vendor ID
			buf.writeShort(22);
			FixedBytesParameter.getInstance().write(buf, vendorId);
			buf.writeShort(90);
			EntityKeyWriter.getInstance().write(buf, remoteGuid);
			buf.writeShort(5);
			StringParameter.getInstance().write(buf, topic_name);
			buf.writeShort(7);
			StringParameter.getInstance().write(buf, type_name);
			if (hasInlineQoS && expectsInlineQoS) {
				buf.writeShort(67);
				BooleanParameter.getInstance().write(buf, expectsInlineQoS);
			}
			if (this.unicastLocatorList != null) {
				// One parameter 47 per locator in array order, so reading it back through
				// addUnicastLocator rebuilds the same list.
				for (Locator l : this.unicastLocatorList) {
					buf.writeShort(47);
					EntityStructParameter.getInstance().write(buf, l);
				}
			}
			if (this.multicastLocatorList != null) {
				for (Locator l : this.multicastLocatorList) {
					buf.writeShort(48);
					EntityStructParameter.getInstance().write(buf, l);
				}
			}
			if (this.name != null) {
			    buf.writeShort(98);
			    StringParameter.getInstance().write(buf, name);
			}
			if (this.parentGuid != null) {
			    buf.writeShort(82);
			    EntityKeyWriter.getInstance().write(buf, parentGuid);
			}
			if (this.clusterID != null) {
                buf.writeShort(32787);
                StringParameter.getInstance().write(buf, clusterID);
            }
            if (this.partCertName != null) {
                buf.writeShort(32791);
                StringParameter.getInstance().write(buf, partCertName);
            }
            if (this.clusterCertName != null) {
                buf.writeShort(32792);
                StringParameter.getInstance().write(buf, clusterCertName);
            }
			// Write QoS parameters
			ParameterList.writeParameters(buf, QoS.valueCollection());
			
			return buf;
		}
		return null;
    }
    
	/**
	 * Returns at once for a null buffer. Reads the two scheme bytes, then wraps the buffer's
	 * backing array past the two option bytes in the byte order the scheme gives, so the buffer
	 * must expose array(); the original buffer's readerIndex moves only past the scheme bytes.
	 */
	public void readPayLoad(ChannelBuffer buffer, RtpsHeader rtpsHeader) {
		if (buffer == null) {
			return;
		}
		
        byte schemeHigh = (byte)buffer.readByte();
        byte schemeLow = (byte)buffer.readByte();
        // Any nonzero first byte is rejected with a warning and nothing is read; first bytes 0x01,
        // 0x03 are logged as 0x0103.
        if (schemeHigh != (byte)0x00) {
            LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}", String.format("0x%02X%02X", schemeHigh, schemeLow));
        }
        else {
            ChannelBuffer pBuf = null;
            switch(schemeLow) {
            case 0x00:
                // CDR_BE
                pBuf = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, buffer.array(), buffer.arrayOffset() + buffer.readerIndex() + 2, buffer.readableBytes() - 2);
                break;
            case 0x01:
                // CDR_LE
                pBuf = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, buffer.array(), buffer.arrayOffset() + buffer.readerIndex() + 2, buffer.readableBytes() - 2);
                break;
            // Plain CDR and parameter-list schemes are read the same way; the cases differ only in
            // byte order.
            case 0x02:
                // PL_CDR_BE
                pBuf = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, buffer.array(), buffer.arrayOffset() + buffer.readerIndex() + 2, buffer.readableBytes() - 2);
                break;
            case 0x03:
                // PL_CDR_LE
                pBuf = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, buffer.array(), buffer.arrayOffset() + buffer.readerIndex() + 2, buffer.readableBytes() - 2);
                break;
            default:
                LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}", String.format("0x%02X%02X", schemeHigh, schemeLow));
                return;
            }
            // Set when the sender's vendor id matches a friend vendor
            boolean hack = false; 
            // With no header the flag stays false.
            if (rtpsHeader != null) {
            	hack = VendorIds.matchesFriendVendorId(rtpsHeader.vendorIdMajor, rtpsHeader.vendorIdMinor);
            }
            // The flag goes to ParameterList unchanged, and its effect on decoding is decided
            // there.
            ParameterList.readParametersInto(pBuf, this, setterMethods, hack);
        }
    }
}
