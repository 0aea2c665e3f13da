/*
 * Base for discovered entities whose inline QoS carries a key hash and a status info value.
 * Reading fills these two fields through a static table of reflective setters keyed by parameter
 * id, and getSerializedInlineQoS writes them back under the same ids, so the table and the writer
 * must agree on each id. Subclasses decide how a key hash is stored and written, through
 * setKeyHash and writeKeyHash.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.ddsi.messages.parameters.IntegerParameter2;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterList;
import com.quavivex.cafe.ddsi.entities.struct.VersionConstants;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.VendorIds;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.lang.reflect.Method;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.slf4j.Logger;

public abstract class DiscoveredEntityData<T extends DDSIInstanceHandle> extends DataWithInlineQos {
    private static final Logger LOG = Loggers.msgsLogger;

    // inline QoS parameter id -> setter invoked when the parameter is read
    private static TIntObjectMap<Method> parameterSetters = new TIntObjectHashMap<Method>();
    static {
        // The setters are looked up once and shared by all subclasses; setKeyHash is abstract
        // here, so a reflective call runs the subclass override. If a lookup throws, entries put
        // before it stay, later ones are missing, and only an error is logged.
        try {
            parameterSetters.put(112, DiscoveredEntityData.class
                    .getDeclaredMethod("setKeyHash", KeyHash_t.class));
            parameterSetters.put(113, DiscoveredEntityData.class
                    .getMethod("setStatusInfo", int.class));
        } catch (Exception e) {
            LOG.error("Unable to initialise DiscoveredData parameter setters");
            e.printStackTrace();
        }
    }

    public byte[] protocolVersion = VersionConstants.VERSION_2_1;
    public byte[] vendorId = DDSIConfiguration.VENDOR_ID_CAFE;

    /**
     * Unknown is default
     **/
    public int statusInfo = -1;

    /**
     * Instance key of the entity.
     */
    public T keyHash = null;

    public abstract void setKeyHash(KeyHash_t keyHash);

    public abstract void writeKeyHash(ChannelBuffer buf);

    public byte[] getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(byte[] value) {
        this.protocolVersion = value;
    }

    public byte[] getVendorId() {
        return vendorId;
    }

    public void setVendorId(byte[] value) {
        this.vendorId = value;
    }

    public void setStatusInfo(int value) {
        this.statusInfo = value;
    }

    /**
     * A null buffer is ignored. The friend-vendor flag is taken from vendorId as it is at call
     * time, so the outcome depends on vendorId having been set before this call.
     */
    public void readInlineQoS(ChannelBuffer qosbuf) {
        if (qosbuf != null) {
            qosbuf.resetReaderIndex(); /*
                                        * Make sure to wind back to the start of
                                        * the inline QoS
                                        */
            ParameterList.readParameters(qosbuf, this, parameterSetters, VendorIds.isFriendVendor(vendorId));
        }
    }

    @Override
    public ChannelBuffer getSerializedInlineQoS() {
        // Inline QoS is emitted when the key hash or the status info is known; otherwise this
        // returns null.
        if (keyHash != null || statusInfo != -1) {
            // The key hash always comes before the status info; with keyHash null and statusInfo
            // 1, the buffer holds only id 113, the integer value and the two closing shorts.
            ChannelBuffer b = new DynamicChannelBuffer(100); // TODO : store it

            // Write the keyhash
            if (keyHash != null) {
                b.writeShort(112);
                writeKeyHash(b);
            }
            // Write the status info
            if (statusInfo != -1) {
                b.writeShort(113);
                IntegerParameter2.getInstance().write(b, statusInfo);
            }
            // end of the parameter list
            b.writeShort(1);
            b.writeShort(0);
            return b;
        }
        return null;
    }
}
