/*
 * Holds an endpoint description exchanged during endpoint discovery: topic and type names,
 * endpoint GUID, locators, optional name, parent GUID, cluster and certificate strings, and a map
 * of QoS parameters keyed by parameter id. getSerializedPayload emits an encapsulation header,
 * then each present field tagged with its parameter id, then the QoS map. readPayLoad checks the
 * header, wraps the remaining bytes in the signalled byte order and passes them, with a static
 * table of reflected setters, to ParameterListSerializer, which fills this object through the
 * setter registered for each id. Because lookup uses getMethod, the listed setters must stay
 * public with exactly these signatures.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.impl.ReceiverContextImpl;
import com.quavivex.cafe.ddsi.messages.parameters.BooleanSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.LocatorSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterListSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.ParticipantGuidSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.ProtocolVersionSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.StringSerializer;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.VendorIdHelper;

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

/**
 * SEDP Discovered Data.
 */
public class SEDPdiscoveredData extends EntityDiscoveredData {

    /** Logger to use. */
    private static final Logger LOG = Loggers.LOGGER_MESSAGES;

    /** 
     * Map containing setters for DiscoveredData specific PIDs.
     * This is initialised in the static block below.
     */
    private static TIntObjectMap<Method> payloadParamsSetters;

    /** The type name. */
    public String type_name;

    /** The topic name. */
    public String topic_name;

    /** The remote guid. */
    public GUID_t remoteGuid;

    /** The qos. */
    public TLongObjectMap<Parameter<?>> QoS;

    /** The unicast locator list. */
    public Locator[] unicastLocatorList;

    /** The multicast locator list. */
    public Locator[] multicastLocatorList;

    /** The name. */
    public String name;

    /** The parent guid. */
    public GUID_t parentGuid;

    /** The cluster id. */
    public String clusterID;

    /** The partition certificate name. */
    public String partCertName;

    /** The cluster certificate name. */
    public String clusterCertName;
    
    /** Flag to indicate if this SEDPdiscoveredData represents a reader. */
    protected boolean reader;
    
    /** Expect Inline QoS. */
    public boolean expectsInlineQoS;

    static {
        /* 
         * Initialise parameter setters, looked up by name and keyed by PID.
         */
        payloadParamsSetters = new TIntObjectHashMap<>();
        // getMethod finds only public methods with the exact parameter type. One try block covers
        // every entry, so if a setter is renamed or its parameter type changes, the entries after
        // that one are never registered and only an error is logged.
        try {
            payloadParamsSetters.put(PID.PID_PROTOCOL_VERSION, SEDPdiscoveredData.class.getMethod("setProtocolVersion",
                    byte[].class));
            payloadParamsSetters.put(PID.PID_VENDORID, SEDPdiscoveredData.class.getMethod("setVendorId", byte[].class));
            payloadParamsSetters.put(PID.PID_ENDPOINT_GUID, SEDPdiscoveredData.class.getMethod("setRemoteGuid", GUID_t.class));
            payloadParamsSetters.put(PID.PID_TOPIC_NAME, SEDPdiscoveredData.class.getMethod("setTopic_name", String.class));
            payloadParamsSetters.put(PID.PID_TYPE_NAME, SEDPdiscoveredData.class.getMethod("setType_name", String.class));
            payloadParamsSetters.put(PID.PID_EXPECTS_INLINE_QOS, SEDPdiscoveredData.class.getMethod("setExpectsInlineQoS", boolean.class));
            // Locator PIDs map to add methods rather than setters, so each repeated locator
            // parameter appends one entry instead of replacing the list.
            payloadParamsSetters.put(PID.PID_UNICAST_LOCATOR, SEDPdiscoveredData.class.getMethod("addUnicastLocator", Locator.class));
            payloadParamsSetters.put(PID.PID_MULTICAST_LOCATOR, SEDPdiscoveredData.class.getMethod("addMulticastLocator", Locator.class));
            payloadParamsSetters.put(PID.PID_ENTITY_NAME, SEDPdiscoveredData.class.getMethod("setName", String.class));
            payloadParamsSetters.put(PID.PID_GROUP_GUID, SEDPdiscoveredData.class.getMethod("setParentGuid", GUID_t.class));
            payloadParamsSetters.put(PID.PID_QUAVIVEX_LAN_ID, SEDPdiscoveredData.class.getMethod("setClusterID", String.class));
            payloadParamsSetters.put(PID.PID_QUAVIVEX_PART_CERT_NAME, SEDPdiscoveredData.class.getMethod("setPartCertName", String.class));
            payloadParamsSetters.put(PID.PID_QUAVIVEX_LAN_CERT_NAME, SEDPdiscoveredData.class.getMethod("setClusterCertName", String.class));

            /* QoS PIDs. */
            payloadParamsSetters.put(PID.PID_DURABILITY, SEDPdiscoveredData.class.getMethod("setQoS", Parameter.class));
            // Every QoS PID shares setQoS, which keeps the whole Parameter in the QoS map under
            // its own PID rather than decoding it into a field.
            payloadParamsSetters.put(PID.PID_DURABILITY_SERVICE, SEDPdiscoveredData.class.getMethod("setQoS", Parameter.class));
            payloadParamsSetters.put(PID.PID_DEADLINE, SEDPdiscoveredData.class.getMethod("setQoS", Parameter.class));
            payloadParamsSetters.put(PID.PID_LATENCY_BUDGET, SEDPdiscoveredData.class.getMethod("setQoS", Parameter.class));
            payloadParamsSetters.put(PID.PID_LIVELINESS, SEDPdiscoveredData.class.getMethod("setQoS", Parameter.class));
            payloadParamsSetters.put(PID.PID_RELIABILITY, SEDPdiscoveredData.class.getMethod("setQoS", Parameter.class));
            payloadParamsSetters.put(PID.PID_LIFESPAN, SEDPdiscoveredData.class.getMethod("setQoS", Parameter.class));
            payloadParamsSetters.put(PID.PID_DESTINATION_ORDER, SEDPdiscoveredData.class.getMethod("setQoS", Parameter.class));
            payloadParamsSetters.put(PID.PID_HISTORY, SEDPdiscoveredData.class.getMethod("setQoS", Parameter.class));
            payloadParamsSetters.put(PID.PID_RESOURCE_LIMITS, SEDPdiscoveredData.class.getMethod("setQoS", Parameter.class));
            payloadParamsSetters.put(PID.PID_OWNERSHIP, SEDPdiscoveredData.class.getMethod("setQoS", Parameter.class));
            payloadParamsSetters.put(PID.PID_OWNERSHIP_STRENGTH, SEDPdiscoveredData.class.getMethod("setQoS", Parameter.class));
            payloadParamsSetters.put(PID.PID_PRESENTATION, SEDPdiscoveredData.class.getMethod("setQoS", Parameter.class));
            payloadParamsSetters.put(PID.PID_PARTITION, SEDPdiscoveredData.class.getMethod("setQoS", Parameter.class));
            payloadParamsSetters.put(PID.PID_TIME_BASED_FILTER, SEDPdiscoveredData.class.getMethod("setQoS", Parameter.class));
            payloadParamsSetters.put(PID.PID_TRANSPORT_PRIORITY, SEDPdiscoveredData.class.getMethod("setQoS", Parameter.class));
            payloadParamsSetters.put(PID.PID_GROUP_DATA, SEDPdiscoveredData.class.getMethod("setQoS", Parameter.class));
            payloadParamsSetters.put(PID.PID_USER_DATA, SEDPdiscoveredData.class.getMethod("setQoS", Parameter.class));
            payloadParamsSetters.put(PID.PID_TOPIC_DATA, SEDPdiscoveredData.class.getMethod("setQoS", Parameter.class));
            payloadParamsSetters.put(PID.PID_QUAVIVEX_READER_DATA_LIFECYCLE, SEDPdiscoveredData.class.getMethod("setQoS", Parameter.class));
            payloadParamsSetters.put(PID.PID_QUAVIVEX_WRITER_DATA_LIFECYCLE, SEDPdiscoveredData.class.getMethod("setQoS", Parameter.class));
            payloadParamsSetters.put(PID.PID_QUAVIVEX_SUBSCRIPTION_KEYS, SEDPdiscoveredData.class.getMethod("setQoS", Parameter.class));
            payloadParamsSetters.put(PID.PID_QUAVIVEX_READER_LIFESPAN, SEDPdiscoveredData.class.getMethod("setQoS", Parameter.class));
            payloadParamsSetters.put(PID.PID_QUAVIVEX_SHARE, SEDPdiscoveredData.class.getMethod("setQoS", Parameter.class));

        } catch (Exception e) {
            // Class loading continues with only the entries registered before the failure.
            LOG.error("Unable to initialise DiscoveredData parameter setters");
        }
    }

    /**
     * Instantiates a new sEDP discovered data.
     */
    protected SEDPdiscoveredData() {
        // Only QoS gets an object; everything else starts null or false, so getSerializedPayload
        // skips the optional fields until setters or parsing fill them.
        type_name = null;
        topic_name = null;
        remoteGuid = null;
        QoS = new TLongObjectHashMap<>();
        unicastLocatorList = null;
        multicastLocatorList = null;
        name = null;
        parentGuid = null;
        clusterID = null;
        reader = false;
        expectsInlineQoS = false;
    }

    /**
     * Instantiates a new sEDP discovered data.
     * 
     * @param data
     *            the data
     */
    protected SEDPdiscoveredData(final SEDPdiscoveredData data) {
        // Assigns references, so the copy shares the QoS map and locator arrays with the source.
        // setQoS on either object changes both, while the add methods build a new array and leave
        // the other object's list alone. The reader flag is not copied here.
        vendorId = data.vendorId;
        type_name = data.type_name;
        topic_name = data.topic_name;
        remoteGuid = data.remoteGuid;
        QoS = data.QoS;
        unicastLocatorList = data.unicastLocatorList;
        multicastLocatorList = data.multicastLocatorList;
        name = data.name;
        parentGuid = data.parentGuid;
        clusterID = data.clusterID;
        partCertName = data.partCertName;
        clusterCertName = data.clusterCertName;
        expectsInlineQoS = data.expectsInlineQoS;
        protocolVersion = data.protocolVersion;
    }


    /**
     * Gets the type_name.
     * 
     * @return the type_name
     */
    public String getType_name() {
        return type_name;
    }

    /**
     * Sets the type_name.
     * 
     * @param type_name
     *            the type_name to set
     */
    public void setType_name(String type_name) {
        this.type_name = type_name;
    }

    /**
     * Gets the topic_name.
     * 
     * @return the topic_name
     */
    public String getTopic_name() {
        return topic_name;
    }

    /**
     * Sets the topic_name.
     * 
     * @param topic_name
     *            the topic_name to set
     */
    public void setTopic_name(String topic_name) {
        this.topic_name = topic_name;
    }

    /**
     * Gets the remoteGuid.
     * 
     * @return the remoteGuid
     */
    public GUID_t getRemoteGuid() {
        return remoteGuid;
    }

    /**
     * Sets the remoteGuid.
     * 
     * @param remoteGuid
     *            the remoteGuid to set
     */
    public void setRemoteGuid(GUID_t remoteGuid) {
        // Parsing routes the endpoint GUID PID here, and getSerializedPayload writes this value
        // back as the mandatory endpoint GUID.
        this.remoteGuid = remoteGuid;
    }

    public boolean isExpectsInlineQoS()
    {
      return expectsInlineQoS;
    }

    /**
     * Registered for the expects-inline-QoS PID, so parsing calls it with the received flag.
     */
    public void setExpectsInlineQoS(boolean expectsInlineQoS)
    {
      this.expectsInlineQoS = expectsInlineQoS;
    }

    /**
     * Gets the unicastLocatorList.
     * 
     * @return the unicastLocatorList
     */
    public Locator[] getUnicastLocatorList() {
        return unicastLocatorList;
    }

    /**
     * Sets the unicastLocatorList.
     * 
     * @param unicastLocatorList
     *            the unicastLocatorList to set
     */
    public void setUnicastLocatorList(Locator[] unicastLocatorList) {
        // Replaces the whole array; a later addUnicastLocator copies from whatever array is set
        // here.
        this.unicastLocatorList = unicastLocatorList;
    }

    /**
     * Adds a unicast locator to the unicastLocatorList.
     * 
     * @param locator
     *            the locator
     */
    public void addUnicastLocator(Locator locator) {
        // Grows the array by exactly one per call, copying existing entries, and treats a null
        // list as empty. For example, two locators become a new three-element array with the
        // argument last, and the first call creates a one-element array. A caller holding the old
        // array does not see the addition.
        int ll = (unicastLocatorList == null) ? 0 : unicastLocatorList.length;
        Locator[] newLocators = new Locator[ll + 1];
        if (unicastLocatorList != null) {
            System.arraycopy(unicastLocatorList, 0, newLocators, 0, ll);
        }
        newLocators[ll] = locator;
        unicastLocatorList = newLocators;
    }

    /**
     * Gets the multicastLocatorList.
     * 
     * @return the multicastLocatorList
     */
    public Locator[] getMulticastLocatorList() {
        return multicastLocatorList;
    }

    /**
     * Sets the multicastLocatorList.
     * 
     * @param multicastLocatorList
     *            the multicastLocatorList to set
     */
    public void setMulticastLocatorList(Locator[] multicastLocatorList) {
        this.multicastLocatorList = multicastLocatorList;
    }

    /**
     * Adds a multicast locator to the multicastLocatorList.
     * 
     * @param locator
     *            the locator
     */
    public void addMulticastLocator(Locator locator) {
        // Same copy-and-append as addUnicastLocator, applied to the multicast list.
        int ll = (multicastLocatorList == null) ? 0 : multicastLocatorList.length;
        Locator[] newLocators = new Locator[ll + 1];
        if (multicastLocatorList != null) {
            System.arraycopy(multicastLocatorList, 0, newLocators, 0, ll);
        }
        newLocators[ll] = locator;
        multicastLocatorList = newLocators;
    }

    /**
     * Gets the name.
     * 
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name.
     * 
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the parentGuid.
     * 
     * @return the parentGuid
     */
    public GUID_t getParentGuid() {
        return parentGuid;
    }

    /**
     * Sets the parentGuid.
     * 
     * @param parentGuid
     *            the parentGuid to set
     */
    public void setParentGuid(GUID_t parentGuid) {
        // Parsing routes the group GUID PID here, and serialization writes it back under that PID
        // only when non-null.
        this.parentGuid = parentGuid;
    }

    /**
     * Gets the clusterID.
     * 
     * @return the clusterID
     */
    public String getClusterID() {
        return clusterID;
    }

    /**
     * Sets the clusterID.
     * 
     * @param clusterID
     *            the clusterID to set
     */
    public void setClusterID(String clusterID) {
        // Parsing routes the LAN id PID here, and serialization writes it back only when non-null.
        this.clusterID = clusterID;
    }

    /**
     * Gets the partCertName.
     * 
     * @return the partCertName
     */
    public String getPartCertName() {
        return partCertName;
    }

    /**
     * Sets the partCertName.
     * 
     * @param partCertName
     *            the partCertName to set
     */
    public void setPartCertName(String partCertName) {
        this.partCertName = partCertName;
    }

    /**
     * Gets the clusterCertName.
     * 
     * @return the clusterCertName
     */
    public String getClusterCertName() {
        return clusterCertName;
    }

    /**
     * Sets the clusterCertName.
     * 
     * @param clusterCertName
     *            the clusterCertName to set
     */
    public void setClusterCertName(String clusterCertName) {
        this.clusterCertName = clusterCertName;
    }

    /**
     * Sets the QoS parameter.
     * 
     * @param param
     *            the param
     */
    public void setQoS(Parameter<?> param) {
        // Keyed by the parameter's own PID, so a second parameter with the same PID replaces the
        // first, and serialization emits one parameter per PID.
        QoS.put(param.getPID(), param);
    }

    @Override
    public ChannelBuffer getSerializedPayload() {
        // A payload is built only while statusInfo is -1; otherwise null is returned.
        if (statusInfo == -1) {
            DynamicChannelBuffer buffer = new DynamicChannelBuffer(100);
            // Write Encapsulation Scheme

            buffer.writeByte(0x00);
            // The second header byte records this buffer's byte order, and readPayLoad maps 0x02
            // back to big-endian and 0x03 to little-endian.
            buffer.writeByte(buffer.order() == ByteOrder.LITTLE_ENDIAN ? 0x03 : 0x02);
            buffer.writeShort(0x00); // EncapsulationOptions

            // Write Parameters

            // PROTOCOL VERSION - Optional
            buffer.writeShort(PID.PID_PROTOCOL_VERSION);
            // Protocol version and vendor id are written unconditionally, whatever their values.
            ProtocolVersionSerializer.GetInstance().write(buffer, protocolVersion);

            // VENDOR ID - Optional
            buffer.writeShort(PID.PID_VENDORID);
            ProtocolVersionSerializer.GetInstance().write(buffer, vendorId);

            // ENDPOINT GUID - Mandatory
            buffer.writeShort(PID.PID_ENDPOINT_GUID);
            // The three mandatory fields are written unconditionally, so remoteGuid, topic_name
            // and type_name are set before serializing.
            ParticipantGuidSerializer.GetInstance().write(buffer, remoteGuid);

            // TOPIC NAME - Mandatory
            buffer.writeShort(PID.PID_TOPIC_NAME);
            StringSerializer.GetInstance().write(buffer, topic_name);

            // TYPE NAME - Mandatory
            buffer.writeShort(PID.PID_TYPE_NAME);
            StringSerializer.GetInstance().write(buffer, type_name);
            
            // The inline-QoS flag is emitted only for readers and only when true, so a receiver
            // that gets no such parameter keeps its false default.
            if (reader) {
                if (expectsInlineQoS) {
                  buffer.writeShort(PID.PID_EXPECTS_INLINE_QOS);
                  BooleanSerializer.GetInstance().write(buffer, expectsInlineQoS);
                }
              }


            // UNICAST LOCATORS - Optional
            if (unicastLocatorList != null) {
                // One parameter per locator, each tagged with the same PID; on reading, the
                // registered add method appends each one again.
                for (Locator locator : unicastLocatorList) {
                    buffer.writeShort(PID.PID_UNICAST_LOCATOR);
                    LocatorSerializer.GetInstance().write(buffer, locator);
                }
            }

            // MULTICAST LOCATORS - Optional
            if (multicastLocatorList != null) {
                for (Locator locator : multicastLocatorList) {
                    buffer.writeShort(PID.PID_MULTICAST_LOCATOR);
                    LocatorSerializer.GetInstance().write(buffer, locator);
                }
            }

            // ENTITY NAME - Optional
            if (name != null) {
                buffer.writeShort(PID.PID_ENTITY_NAME);
                StringSerializer.GetInstance().write(buffer, name);
            }

            // PARENT GUID - Optional
            if (parentGuid != null) {
                buffer.writeShort(PID.PID_GROUP_GUID);
                ParticipantGuidSerializer.GetInstance().write(buffer, parentGuid);
            }

            // ClusterID - Optional
            if (clusterID != null) {
                buffer.writeShort(PID.PID_QUAVIVEX_LAN_ID);
                StringSerializer.GetInstance().write(buffer, clusterID);
            }
            // ParticipantCertName - Optional
            if (partCertName != null) {
                buffer.writeShort(PID.PID_QUAVIVEX_PART_CERT_NAME);
                StringSerializer.GetInstance().write(buffer, partCertName);
            }

            // ClusterCertName - Optional
            if (clusterCertName != null) {
                buffer.writeShort(PID.PID_QUAVIVEX_LAN_CERT_NAME);
                StringSerializer.GetInstance().write(buffer, clusterCertName);
            }

            // QoS parameters
            ParameterListSerializer.write(buffer, QoS.valueCollection());

            return buffer;
        }
        return null;
    }

    /**
     * Parses the payload.
     * 
     * @param payload
     *            the payload
     * @param context 
     *            the receiver context, may be null
     */
    public void readPayLoad(final ChannelBuffer payload, final ReceiverContextImpl context) {

        if (payload != null) {
            // Read Encapsulation Scheme

            byte encapsulationScheme1 = payload.readByte();
            byte encapsulationScheme2 = payload.readByte();

            // Only a zero first header byte is accepted; anything else is logged and leaves every
            // field as it was.
            if (encapsulationScheme1 != 0) {
                LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}", 
                String.format("0x%02X%02X", encapsulationScheme1, encapsulationScheme2));
                return;
            }

            ChannelBuffer buffer = null;
            // Each case wraps the backing array from two bytes past the reader index, skipping the
            // options short, in the byte order the second header byte names: 0x00 and 0x02
            // big-endian, 0x01 and 0x03 little-endian. For example, with arrayOffset 0 and header
            // bytes 00 03 read from index 0, the view is little-endian and starts at array offset
            // 4.
            switch (encapsulationScheme2) {
            case 0x00:
                buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, payload.array(), payload.arrayOffset() + 
                        payload.readerIndex() + 2, payload.readableBytes() - 2);
                break;
            case 0x01:
                buffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, payload.array(), payload.arrayOffset() + 
                payload.readerIndex() + 2, payload.readableBytes() - 2);

                break;
            case 0x02:
                buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, payload.array(), payload.arrayOffset() + 
                payload.readerIndex() + 2, payload.readableBytes() - 2);
                break;
            case 0x03:
                buffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, payload.array(), payload.arrayOffset() + 
                payload.readerIndex() + 2, payload.readableBytes() - 2);

                break;
            default:
                LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}",
                String.format("0x%02X%02X", encapsulationScheme1, encapsulationScheme2));
                return;
            }

            // Stays false when no receiver context is given, as well as for vendors the helper
            // does not accept.
            boolean isFriendVendor = false;
            if ((context != null) && VendorIdHelper.isFriendVendor(context.sourceVendorIdMajor,
                    context.sourceVendorIdMinor)) {
                isFriendVendor = true;
            }

            // The serializer calls the setter registered for each recognised PID on this object,
            // so parsed values arrive through the same setters and add methods a caller would use.
            ParameterListSerializer.read(buffer, this, payloadParamsSetters, isFriendVendor);
        }      
    }

}
