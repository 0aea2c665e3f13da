package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.util.Arrays;

import javax.net.ssl.SSLSession;

import org.omg.dds.core.Time;

/**
 * <p>
 * The RTPS header: protocol version, vendor id, GUID prefix of the sender,
 * optional remote GUID prefix, locators, timestamp and security session.
 */
public final class MessageHeader {

	/**
	 * Major Version implemented, not changed
	 */
	public byte versionMajor = DDSIConfiguration.SOURCE_VERSION_MAJOR;

	/**
	 * Minor Versions implemented, not changed
	 */
	public byte versionMinor = DDSIConfiguration.SOURCE_VERSION_MINOR;

	/**
	 * Vendor identifier, first byte
	 */
	public byte vendorIdMajor;

	/**
	 * Vendor identifier, second byte
	 */
	public byte vendorIdMinor;

	/**
	 * 12-byte field that uniquely identifies a Participant within the domain
	 */
	public byte[] guidPrefix = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * 12-byte field identifying the remote, null if not set.
	 */
	public byte[] remoteGuidPrefix = null;

	/**
	 * The destination unicast locators
	 */
	public Locator[] unicastLocators;

	/**
	 * The destination multicast locators
	 */
	public Locator[] multicastLocators;

	/**
	 * The timestamp present, null if not set
	 */
	public Time timestamp = null;

	/**
	 * The security session established on this header if present, null
	 * otherwise.
	 */
	public SSLSession securitySession = null;

	/**
	 * Basic constructor initializing the monitored fields
	 * 
	 * @param vendorId
	 * @param guidPrefix
	 * @param remoteGuidPrefix
	 */
	private MessageHeader(byte[] vendorId, byte[] guidPrefix,
			byte[] remoteGuidPrefix) {
		// Delegates with a null timestamp, so timestamp stays null.
		this(vendorId, guidPrefix, remoteGuidPrefix, null);
	}

	public MessageHeader() {
	}

	/**
	 * Extensive constructor initializing the monitored fields plus the
	 * timestamp. The timestamp stays null if none is given.
	 * 
	 * @param vendorId
	 * @param guidPrefix
	 * @param remoteGuidPrefix
	 * @param timestamp
	 */
	public MessageHeader(byte[] vendorId, byte[] guidPrefix,
			byte[] remoteGuidPrefix, Time timestamp) {
		// initialize the field
		if (vendorId != null && vendorId.length >= 2) {
			// A vendorId that is null or shorter than 2 bytes leaves both vendor bytes at 0.
			this.vendorIdMajor = vendorId[0];
			this.vendorIdMinor = vendorId[1];
		}

		// prefixes
		this.guidPrefix = guidPrefix;
		// Like guidPrefix, stored as given, not copied, so later changes to the caller's arrays
		// show here. A null guidPrefix replaces the zeroed default.
		this.remoteGuidPrefix = remoteGuidPrefix;

		// timestamp
		if (timestamp != null)
			this.timestamp = timestamp;
	}

	/**
	 * Copy constructor
	 * 
	 * @param other
	 */
	public MessageHeader(MessageHeader other) {
		this.versionMajor = other.versionMajor;
		this.versionMinor = other.versionMinor;
		this.vendorIdMajor = other.vendorIdMajor;
		this.vendorIdMinor = other.vendorIdMinor;

		// prefixes
		if (other.remoteGuidPrefix != null) {
			// Copied byte by byte into this header's own arrays, so the copy shares no prefix
			// array with other. other.guidPrefix, and remoteGuidPrefix when set, must hold at
			// least 12 bytes.
			remoteGuidPrefix = new byte[12];
			for (int i = 0; i < 12; i++) {
				guidPrefix[i] = other.guidPrefix[i];
				remoteGuidPrefix[i] = other.remoteGuidPrefix[i];
			}
		} else {
			for (int i = 0; i < 12; i++) {
				guidPrefix[i] = other.guidPrefix[i];
			}
		}

		// unicast locators
		if (other.unicastLocators != null) {
			// The locator arrays are new, but the Locator objects in them are shared with other,
			// as are timestamp and securitySession.
			unicastLocators = new Locator[other.unicastLocators.length];
			System.arraycopy(other.unicastLocators, 0, unicastLocators, 0,
					other.unicastLocators.length);
		}

		// multicast locators
		if (other.multicastLocators != null) {
			multicastLocators = new Locator[other.multicastLocators.length];
			System.arraycopy(other.multicastLocators, 0, multicastLocators, 0,
					other.multicastLocators.length);
		}

		// timestamp
		timestamp = other.timestamp;

		// ssl session
		securitySession = other.securitySession;
	}

	/**
	 * @param other
	 * @return true if differs in Protocol or Prefix
	 */
	private boolean differsInProtocolOrPrefix(MessageHeader other) {
		// check the guidPrefix
		if (!Arrays.equals(guidPrefix, other.guidPrefix))
			return true;

		// protocol version
		if (versionMajor != other.versionMajor || versionMinor != other.versionMinor)
				return true;

		if (vendorIdMajor != other.vendorIdMajor
				|| vendorIdMinor != other.vendorIdMinor)
			return true;
		return false;
	}

	/**
	 * @param other
	 * @return true if other has a remote prefix that differs from this one
	 */
	private boolean differsInRemotePrefix(MessageHeader other) {
		// Compared only when other has a remote prefix. A null one on other never counts as a
		// difference, even if this header has one.
		if (other.remoteGuidPrefix != null) {
			// check both prefixes
			if (!Arrays.equals(remoteGuidPrefix, other.remoteGuidPrefix))
				return true;
		}
		return false;
	}

	/**
	 * @param other
	 * @return true if differs in Timestamp
	 */
	private boolean differsInTimestamp(MessageHeader other) {
		// The same one-sided rule applies: a null timestamp on other never counts as a difference,
		// but a set one differs from a null timestamp here.
		if (other.timestamp != null) {
			if (!other.timestamp.equals(timestamp))
				return true;
		}
		return false;
	}

}
