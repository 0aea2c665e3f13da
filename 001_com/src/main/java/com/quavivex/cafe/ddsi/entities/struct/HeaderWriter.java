package com.quavivex.cafe.ddsi.entities.struct;

import com.quavivex.cafe.ddsi.messages.impl.ReceiverContextImpl;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Holds a name/value pair and provides static helpers that read and write 
 * a message header: the protocol version, the vendor id and the 
 * guidPrefix of the sender.
 */
public final class HeaderWriter {

	private String name;
	private String value;
	/**
	 * Two bytes each: major then minor.
	 */
	public static final int VERSION_LENGTH = 2;
	/**
	 * Matches the 12-byte guidPrefix of GUID_t.
	 */
	public static final int GUID_PREFIX_LENGTH = 12;

	public HeaderWriter(String name, String value) {

		this.name = name;
		this.value = value;
	}

	/**
	 * Write the value
	 */
	private void setValue(String value) {

		this.value = value;
	}

	/**
	 * Read the value
	 */
	public final String getValue() {

		return value;
	}

	/**
	 * Write the name
	 */
	private void setName(String name) {

		this.name = name;
	}

	/**
	 * Read the name
	 */
	public final String getName() {

		return name;
	}

	public HeaderWriter() {

	}

	/**
	 * Reads 16 bytes in a fixed order: the version, the vendor id, then the prefix.
	 * header.sourceGuidPrefix must already hold at least 12 bytes.
	 */
	private static void readHeader(ChannelBuffer buffer, ReceiverContextImpl header) {
		header.sourceVersionMajor = buffer.readByte();
		header.sourceVersionMinor = buffer.readByte();
		header.sourceVendorIdMajor = buffer.readByte();
		header.sourceVendorIdMinor = buffer.readByte();

		buffer.readBytes(header.sourceGuidPrefix, 0, GUID_PREFIX_LENGTH);
	}

	/**
	 * The byte order must stay identical to readHeader, or headers will not round-trip.
	 */
	public static void writeHeader(ChannelBuffer buffer, ReceiverContextImpl header) {
		buffer.writeByte(header.sourceVersionMajor);
		buffer.writeByte(header.sourceVersionMinor);
		buffer.writeByte(header.sourceVendorIdMajor);
		buffer.writeByte(header.sourceVendorIdMinor);

		buffer.writeBytes(header.sourceGuidPrefix, 0, GUID_PREFIX_LENGTH);
	}


}
