/*
 * Holds the discovery description of a remote writer or reader and converts it to and from a
 * parameter-list payload. Reading takes the two-byte encapsulation identifier and uses it to
 * choose the byte order. It then passes the remaining bytes to ParameterRegistry along with a
 * static map from parameter id to setter, so each recognised parameter is applied to this object
 * by reflection. Writing emits the encapsulation header, then the mandatory parameters, then
 * optional ones only when present, and finally every collected QoS value. Ids mapped to setQoS are
 * not stored in fields but gathered in the QoS map keyed by parameter id, which serialization
 * writes back out.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;
import com.quavivex.cafe.ddsi.messages.parameters.Bytes2Codec;
import com.quavivex.cafe.ddsi.messages.parameters.BooleanCodec;
import com.quavivex.cafe.ddsi.messages.parameters.GuidParameterCodec;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterRegistry;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;
import com.quavivex.cafe.ddsi.messages.parameters.StringCodec;
import com.quavivex.cafe.ddsi.messages.parameters.StructValueCodec;
import com.quavivex.cafe.ddsi.utils.LoggerHolder;
import com.quavivex.cafe.utils.history.HistoryCache;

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
 * Data submessage with DiscoveredWriterData/DiscoveredReaderData payload. This is the same for both discovered writer and discovered reader.
 */
public class DiscoveredData2 extends DiscoveredKeyedData {

    private static final Logger LOG = LoggerHolder.LOGGER;

    // Parameter id to the setter that receives its value when the payload is read.
    private static TIntObjectMap<Method> setterMethods = new TIntObjectHashMap<Method>();

    static {
        // getMethod finds only public methods, inherited ones included; setProtocolVersion and
        // setVendorId are not declared in this class, so their lookup relies on public methods
        // from the superclass. If any lookup throws, the remaining puts are skipped and only the
        // entries put before the failure stay in the map.
        try {
            setterMethods.put(21, DiscoveredData2.class.getMethod("setProtocolVersion", byte[].class));
            setterMethods.put(22, DiscoveredData2.class.getMethod("setVendorId", byte[].class));
            setterMethods.put(90, DiscoveredData2.class.getMethod("setRemoteGuid", Guid.class));
            setterMethods.put(5, DiscoveredData2.class.getMethod("setTopic_name", String.class));
            setterMethods.put(7, DiscoveredData2.class.getMethod("setType_name", String.class));
            setterMethods.put(67, DiscoveredData2.class.getMethod("setExpectsInlineQoS", boolean.class));

            // Locator ids map to the add methods rather than setters, so a payload carrying
            // several parameters with the same locator id builds the list up one locator per
            // parameter, matching how serialization emits one id per entry.
            setterMethods.put(47, DiscoveredData2.class.getMethod("addUnicastLocator", Locator.class));
            setterMethods.put(48, DiscoveredData2.class.getMethod("addMulticastLocator", Locator.class));
            setterMethods.put(98, DiscoveredData2.class.getMethod("setName", String.class));
            setterMethods.put(82, DiscoveredData2.class.getMethod("setParentGuid", Guid.class));
            setterMethods.put(32787, DiscoveredData2.class.getMethod("setClusterID", String.class));
            
            // Every id from here to the end of the block is sent to setQoS, which files the value
            // under its own pid in the QoS map instead of a field, so these parameters round-trip
            // through that map.
            setterMethods.put(29, DiscoveredData2.class.getMethod("setQoS", PidValue.class));
            setterMethods.put(30, DiscoveredData2.class.getMethod("setQoS", PidValue.class));
            setterMethods.put(35, DiscoveredData2.class.getMethod("setQoS", PidValue.class));
            setterMethods.put(39, DiscoveredData2.class.getMethod("setQoS", PidValue.class));
            setterMethods.put(27, DiscoveredData2.class.getMethod("setQoS", PidValue.class));
            setterMethods.put(26, DiscoveredData2.class.getMethod("setQoS", PidValue.class));
            setterMethods.put(43, DiscoveredData2.class.getMethod("setQoS", PidValue.class));
            setterMethods.put(37, DiscoveredData2.class.getMethod("setQoS", PidValue.class));
            setterMethods.put(64, DiscoveredData2.class.getMethod("setQoS", PidValue.class));
            setterMethods.put(65, DiscoveredData2.class.getMethod("setQoS", PidValue.class));
            setterMethods.put(31, DiscoveredData2.class.getMethod("setQoS", PidValue.class));
            setterMethods.put(6, DiscoveredData2.class.getMethod("setQoS", PidValue.class));
            setterMethods.put(33, DiscoveredData2.class.getMethod("setQoS", PidValue.class));
            setterMethods.put(41, DiscoveredData2.class.getMethod("setQoS", PidValue.class));
            setterMethods.put(4, DiscoveredData2.class.getMethod("setQoS", PidValue.class));
            setterMethods.put(73, DiscoveredData2.class.getMethod("setQoS", PidValue.class));
            setterMethods.put(45, DiscoveredData2.class.getMethod("setQoS", PidValue.class));
            setterMethods.put(44, DiscoveredData2.class.getMethod("setQoS", PidValue.class));
            setterMethods.put(46, DiscoveredData2.class.getMethod("setQoS", PidValue.class));
            setterMethods.put(32770, DiscoveredData2.class.getMethod("setQoS", PidValue.class));
            setterMethods.put(32771, DiscoveredData2.class.getMethod("setQoS", PidValue.class));
            setterMethods.put(32783, DiscoveredData2.class.getMethod("setQoS", PidValue.class));
            setterMethods.put(32784, DiscoveredData2.class.getMethod("setQoS", PidValue.class));
            setterMethods.put(32785, DiscoveredData2.class.getMethod("setQoS", PidValue.class));
        } catch (Exception e) {
            // After a failure the setter map may be partial or empty, which limits which
            // parameters readPayLoad can apply.
            LOG.error("Unable to initialise DiscoveredData parameter setters");
        }
    }

    /**
     * Provides type name
     */
    public String type_name = null;

    /**
     * Provides topic name
     */
    public String topic_name = null;

    /**
     * GUID of the remote writer/reader representation.
     */
    public Guid remoteGuid = null;

    /**
     * Written to the payload only when inlineQoSEnabled is also true and this value is true; a
     * false value is never serialized.
     */
    public boolean expectsInlineQoS = false;

    /**
     * GUID of the parent entity.
     */
    public Guid parentGuid = null;

    /**
     * Provides cluster ID
     */
    public String clusterID = null;

    /**
     * Null stands for no locators; addUnicastLocator replaces this array with a copy one element
     * longer on each call.
     */
    public Locator[] unicastLocatorList = null;

    public Locator[] multicastLocatorList = null;

    public String name = null;
    
    /**
     * Keyed by parameter id, so at most one QoS value is kept per id.
     */
    public TLongObjectMap<PidValue<?>> QoS;

    // Only when set is the expectsInlineQoS parameter written to the payload.
    protected boolean inlineQoSEnabled = false;

    /**
     * Starts with an empty QoS map so that setQoS can run during reading without a null check.
     */
    protected DiscoveredData2() {
        super();
        this.QoS = new TLongObjectHashMap<PidValue<?>>();
    }

    /**
     * Copy constructor, not quite a clone.
     *
     * @param original
     */
    protected DiscoveredData2(final DiscoveredData2 original) {
        // Fields are assigned by reference, so the copy shares the QoS map and locator arrays with
        // the original: a setQoS on either object is seen by both, while add*Locator swaps in a
        // new array and so leaves the other object's list unchanged. Fields not assigned here keep
        // the values given by the superclass constructor or their initialisers.
        super.vendorId = original.vendorId;
        this.type_name = original.type_name;
        this.topic_name = original.topic_name;
        this.remoteGuid = original.remoteGuid;
        this.QoS = original.QoS;
        this.unicastLocatorList = original.unicastLocatorList;
        this.multicastLocatorList = original.multicastLocatorList;
        this.name = original.name;
        this.parentGuid = original.parentGuid;
        this.clusterID = original.clusterID;
    }

    /**
     * @return the type_name
     */
    public String getType_name() {
        return type_name;
    }

    /**
     * @param type_name the type_name to set
     */
    public void setType_name(final String type_name) {
        this.type_name = type_name;
    }

    /**
     * @return the topic_name
     */
    public String getTopic_name() {
        return topic_name;
    }

    /**
     * @param topic_name the topic_name to set
     */
    public void setTopic_name(final String topic_name) {
        this.topic_name = topic_name;
    }

    /**
     * @return the remoteGuid
     */
    public Guid getRemoteGuid() {
        return remoteGuid;
    }

    /**
     * @param remoteGuid the remoteGuid to set
     */
    public void setRemoteGuid(final Guid remoteGuid) {
        this.remoteGuid = remoteGuid;
    }

    /**
     * @return the expectsInlineQoS
     */
    public boolean isExpectsInlineQoS() {
        return expectsInlineQoS;
    }

    /**
     * @param expectsInlineQoS the expectsInlineQoS to set
     */
    public void setExpectsInlineQoS(final boolean expectsInlineQoS) {
        this.expectsInlineQoS = expectsInlineQoS;
    }

    /**
     * @return the locatorList
     */
    public Locator[] getUnicastLocatorList() {
        return this.unicastLocatorList;
    }

    /**
     * @param locatorList the locatorList to set
     */
    public void setUnicastLocatorList(final Locator[] locatorList) {
        this.unicastLocatorList = locatorList;
    }

    /**
     * @param locator the locator to add to the current list
     */
    public void addUnicastLocator(final Locator locator) {
        // A null list is treated as empty. For example, a list of 2 locators becomes a new array
        // of length 3 holding the old two at indexes 0 and 1 and the new locator at index 2; each
        // call copies the whole array.
        final int currentLength = this.unicastLocatorList == null ? 0 : this.unicastLocatorList.length;
        final Locator[] temp = new Locator[currentLength + 1];
        if (this.unicastLocatorList != null) {
            System.arraycopy(this.unicastLocatorList, 0, temp, 0, currentLength);
        }
        temp[currentLength] = locator;
        this.unicastLocatorList = temp;
    }

    /**
     * @return the locatorList
     */
    public Locator[] getMulticastLocatorList() {
        return this.multicastLocatorList;
    }

    /**
     * @param locatorList the locatorList to set
     */
    public void setMulticastLocatorList(final Locator[] locatorList) {
        this.multicastLocatorList = locatorList;
    }

    /**
     * @param locator the locator to add to the current list
     */
    public void addMulticastLocator(final Locator locator) {
        // Grows the multicast list the same way addUnicastLocator grows the unicast list, one
        // element per call.
        final int currentLength = this.multicastLocatorList == null ? 0 : this.multicastLocatorList.length;
        final Locator[] temp = new Locator[currentLength + 1];
        if (this.multicastLocatorList != null) {
            System.arraycopy(this.multicastLocatorList, 0, temp, 0, currentLength);
        }
        temp[currentLength] = locator;
        this.multicastLocatorList = temp;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Guid getParentGuid() {
        return this.parentGuid;
    }

    public void setParentGuid(final Guid parentGuid) {
        this.parentGuid = parentGuid;
    }

    public String getClusterID() {
        return this.clusterID;
    }

    public void setClusterID(final String clusterID) {
        this.clusterID = clusterID;
    }

    public void setQoS(final PidValue<?> qosValue) {
        // A later value with the same pid replaces the earlier one; a null qosValue throws
        // NullPointerException at the getPid call.
        this.QoS.put(qosValue.getPid(), qosValue);
    }

    @Override
    public ChannelBuffer getSerializedPayload() {
        // A payload is built only when statusInfo is -1; any other value yields null, so callers
        // must handle a null result.
        if (statusInfo != -1) {
            return null;
        }

        // Initial capacity is 100 bytes and the dynamic buffer grows as parameters are appended;
        // the reader index stays at 0, so the returned buffer is read from the encapsulation
        // header.
        final DynamicChannelBuffer parameterBuffer = new DynamicChannelBuffer(100);

        // Encapsulation identifier: PL_CDR_BE (2) or PL_CDR_LE (3) depending on
        // the buffer's byte order.
        parameterBuffer.writeByte(0);
        // This DynamicChannelBuffer constructor gives a big-endian buffer, so this writes 2, which
        // readPayLoad maps back to big-endian.
        parameterBuffer.writeByte(parameterBuffer.order() == ByteOrder.LITTLE_ENDIAN ? 3 : 2);

        // Encapsulation options, none set.
        parameterBuffer.writeShort(0);

        // Protocol version
        parameterBuffer.writeShort(21);
        // Each parameter is its id written as a short followed by whatever the codec writes;
        // protocolVersion and vendorId come from the superclass and are emitted on every call that
        // gets this far.
        Bytes2Codec.getInstance().writeParameter(parameterBuffer, super.protocolVersion);

        // Vendor ID
        parameterBuffer.writeShort(22);
        Bytes2Codec.getInstance().writeParameter(parameterBuffer, super.vendorId);

        // remoteGuid
        parameterBuffer.writeShort(90);
        // remoteGuid, topic_name and type_name are written even when null; how a null is encoded
        // depends on the codec.
        GuidParameterCodec.getInstance().writeParameter(parameterBuffer, remoteGuid);

        // topic name
        parameterBuffer.writeShort(5);
        StringCodec.getInstance().writeParameter(parameterBuffer, topic_name);

        // type name
        parameterBuffer.writeShort(7);
        StringCodec.getInstance().writeParameter(parameterBuffer, type_name);

        // Both flags must be true, so a receiver that sees no id 67 cannot tell a false value from
        // a disabled one.
        if (inlineQoSEnabled && expectsInlineQoS) {
            // Expects InlineQoS
            parameterBuffer.writeShort(67);
            BooleanCodec.getInstance().writeParameter(parameterBuffer, expectsInlineQoS);
        }

        // Unicast Locators
        if (this.unicastLocatorList != null) {
            // Unfortunately for arrays we have to put out a pid for each entry.
            for (final Locator aLocator : this.unicastLocatorList) {
                // One parameter id per locator, so n locators produce n entries with id 47; an
                // empty array writes nothing.
                parameterBuffer.writeShort(47);
                StructValueCodec.getInstance().writeParameter(parameterBuffer, aLocator);
            }
        }
        // Multicast Locators
        if (multicastLocatorList != null) {
            for (final Locator aLocator : multicastLocatorList) {
                parameterBuffer.writeShort(48);
                StructValueCodec.getInstance().writeParameter(parameterBuffer, aLocator);
            }
        }
        
        // name, parentGuid and clusterID are optional and skipped when null, unlike the mandatory
        // parameters written above.
        if(name != null) {
            parameterBuffer.writeShort(98);
            StringCodec.getInstance().writeParameter(parameterBuffer, name);
        }
        
        if(parentGuid != null) {
            parameterBuffer.writeShort(82);
            GuidParameterCodec.getInstance().writeParameter(parameterBuffer, parentGuid);
        }
        
        if(clusterID != null) {
            parameterBuffer.writeShort(32787);
            StringCodec.getInstance().writeParameter(parameterBuffer, clusterID);
        }
        
        // QoS values go last, in the hash map's iteration order, so their order within the payload
        // is not fixed.
        ParameterRegistry.writeParameterList(parameterBuffer, QoS.valueCollection());
        
        return parameterBuffer;
    }
    
    /**
     * A null message is ignored and leaves this object unchanged.
     */
    public void readPayLoad(final ChannelBuffer currentMessage, final RtpsHeader currentHeader) {
        if (currentMessage != null) {
            // The first two bytes are the encapsulation identifier.
            final byte option = currentMessage.readByte();
            // Reading these two bytes advances readerIndex, and the offsets computed below build
            // on that advanced index.
            final byte scheme = currentMessage.readByte();

            ChannelBuffer streamBuffer;

            // Only identifiers whose first byte is 0 are accepted; for example, bytes 1 and 3 log
            // "0x0103" and return without reading anything.
            if (option != 0) {
                LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}",
                    String.format("0x%02X%02X", option, scheme));
                return;
            }

            switch (scheme) {
            case 0:
            case 2:
                // The wrapped view starts two bytes past the current reader index, skipping the
                // encapsulation options that follow the identifier, and covers the remaining
                // readable bytes minus those two. For example, arrayOffset 0 and readerIndex 2
                // give a view starting at array index 4. The view shares currentMessage's backing
                // array, which array() requires to exist. Schemes 0 and 2 are read big-endian.
                streamBuffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, currentMessage.array(),
                    currentMessage.arrayOffset() + currentMessage.readerIndex() + 2,
                    currentMessage.readableBytes() - 2);
                break;

            case 1:
            case 3:
                // Schemes 1 and 3 are handled the same way as the big-endian case, differing only
                // in byte order.
                streamBuffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, currentMessage.array(),
                    currentMessage.arrayOffset() + currentMessage.readerIndex() + 2,
                    currentMessage.readableBytes() - 2);
                break;

            default:
                // Any other scheme byte is rejected with the same warning as a non-zero first
                // byte.
                LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}",
                    String.format("0x%02X%02X", option, scheme));
                return;
            }

            // Whether the sender's vendor id calls for vendor-specific parameter handling.
            final boolean readRti = currentHeader != null && HistoryCache.BytePairComparer
                .matches(currentHeader.vendorIdHigh, currentHeader.vendorIdLow);

            // Hands the stream, this object as the target, and the id-to-setter map to the
            // registry; readRti is false when no header is supplied, and otherwise depends on the
            // header's vendor id bytes.
            ParameterRegistry.readParameterSetters(streamBuffer, this, setterMethods, readRti);
        }
    }
}
