/*
 * Base for discovered entity records that adds inline QoS handling: reading key hash and status
 * info into fields through reflective setters, and writing them back out. A static map links each
 * inline QoS parameter id to a setter method, and readInlineQoS passes it to the parameter-list
 * reader along with whether the current vendorId is a friend vendor. getSerializedInlineQoS writes
 * the key hash and status info only when set, otherwise it returns null. Subclasses supply how a
 * key hash is decoded and encoded.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.ddsi.entities.struct.ProtocolVersion_t;
import com.quavivex.cafe.ddsi.messages.parameters.EntityIDSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterListSerializer;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.VendorIdHelper;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.lang.reflect.Method;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.slf4j.Logger;

public abstract class DiscoveredData<T extends DDSIInstanceHandle> extends InternalData {

	private static final Logger LOG = Loggers.LOGGER_MESSAGES;

	/**
	 * Shared by all instances and filled once at class load; if a lookup fails, the error is
	 * logged and the map stays partly filled.
	 */
	private static TIntObjectMap<Method> inlineQoSsetters = new TIntObjectHashMap<Method>();
	static {
		try {
			// PID_KEY_HASH
			inlineQoSsetters.put(PID.PID_KEY_HASH, DiscoveredData.class.getDeclaredMethod("setKeyHash", KeyHash_t.class));
			// PID_STATUS_INFO
			inlineQoSsetters.put(PID.PID_STATUS_INFO, DiscoveredData.class.getMethod("setStatusInfo", Integer.TYPE));
		} catch (Exception e) {
			LOG.error("Unable to initialise DiscoveredData parameter setters");
			e.printStackTrace();
		}
	}

	public byte[] protocolVersion = ProtocolVersion_t.PROTOCOL_VERSION_2_1;

	public byte[] vendorId = DDSIConfiguration.VENDOR_ID_CAFE;

	/**
	 * Null means no key hash; getSerializedInlineQoS then omits that parameter.
	 */
	public T keyHash = null;

	/**
	 * -1 means no status info; subclasses produce a payload only while it stays -1.
	 */
	public int statusInfo = -1;


	////// Abstract methods //////
	public abstract void setKeyHash(KeyHash_t keyHash);
	public abstract void writeKeyHash(ChannelBuffer buffer);

	////// Accessors //////
	public byte[] getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(byte[] protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public byte[] getVendorId() {
		return vendorId;
	}

	public void setVendorId(byte[] vendorId) {
		this.vendorId = vendorId;
	}

	public void setStatusInfo(int status) {
		this.statusInfo = status;
	}

	////// Internal methods //////
	public void readInlineQoS(ChannelBuffer inlineQoS) {
		if (inlineQoS != null) {
			// Rewinds to the marked reader index so the whole parameter list is parsed, even if
			// the buffer was read before.
			inlineQoS.resetReaderIndex();
			// The friend check uses the current vendorId, which is this product's own id until a
			// payload sets it, so a payload should be read before the inline QoS.
			ParameterListSerializer.read(inlineQoS, this, inlineQoSsetters,
					VendorIdHelper.isFriendVendor(vendorId));
		}
	}
	
	@Override
	public ChannelBuffer getSerializedInlineQoS() {
		ChannelBuffer writeBuffer;
		// Inline QoS is built when a key hash or status info is present; otherwise null is
		// returned.
		if (keyHash!=null || statusInfo != -1) {
			writeBuffer = new DynamicChannelBuffer(100);

			// PID_KEY_HASH
			if (keyHash != null) {
				writeBuffer.writeShort(PID.PID_KEY_HASH);
				writeKeyHash(writeBuffer);
			}
			// PID_STATUS_INFO
			if (statusInfo != -1) {
				writeBuffer.writeShort(PID.PID_STATUS_INFO);
				// For example, with no key hash and statusInfo 1, the buffer holds only this
				// parameter and then the sentinel.
				EntityIDSerializer.GetInstance().write(writeBuffer, statusInfo);
			}

			// PID_SENTINEL
			writeBuffer.writeShort(PID.PID_SENTINEL);
			writeBuffer.writeShort(0);
		} else
			writeBuffer = null;
		return writeBuffer;
	}

}
