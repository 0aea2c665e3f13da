/*
 * Names submessage kind bytes: getMessageType switches over the byte constants below and returns
 * the matching constant's name. Any other byte gives "UNKNOWN", so the result is never null.
 */
package com.quavivex.cafe.ddsi.messages.utilities;

public class MessageTypeHelper {

	/** Submessage kinds. */
	public static final byte PAD = 0x01;
	public static final byte ACKNACK = 0x06;
	public static final byte HEARTBEAT = 0x07;
	public static final byte GAP = 0x08;
	public static final byte INFO_TS = 0x09;
	public static final byte INFO_SRC = 0x0c;
	public static final byte INFO_REPLY_IP4 = 0x0d;
	public static final byte INFO_DST = 0x0e;
	public static final byte INFO_REPLY = 0x0f;
	public static final byte NACK_FRAG = 0x12;
	public static final byte HEARTBEAT_FRAG = 0x13;
	public static final byte DATA = 0x15;
	public static final byte DATA_FRAG = 0x16;
	
	/**
	 * The cast is needed because 0x81 and 0x82 lie outside the signed byte range. They are stored
	 * as -127 and -126, so a byte read from the wire with the same bits still matches these cases.
	 */
	public static final byte MSG_LEN = (byte) 0x81; // Represent the message-size element
	public static final byte MSG_ENTITY_ID = (byte) 0x82; // Represent the target / source entity id

	/**
	 * Accepts any byte value. The constants are compile-time values, which is what lets them serve
	 * as switch labels.
	 */
	public static String getMessageType(byte type) {
		String stringType = null;
		switch (type) {
		case PAD:
			stringType = "PAD";
			break;
		case ACKNACK:
			stringType = "ACKNACK";
			break;
		case HEARTBEAT:
			stringType = "HEARTBEAT";
			break;
		case GAP:
			stringType = "GAP";
			break;
		case INFO_TS:
			stringType = "INFO_TS";
			break;
		case INFO_SRC:
			stringType = "INFO_SRC";
			break;
		case INFO_REPLY_IP4:
			stringType = "INFO_REPLY_IP4";
			break;
		case INFO_DST:
			stringType = "INFO_DST";
			break;
		case INFO_REPLY:
			stringType = "INFO_REPLY";
			break;
		case NACK_FRAG:
			stringType = "NACK_FRAG";
			break;
		case HEARTBEAT_FRAG:
			stringType = "HEARTBEAT_FRAG";
			break;
		case DATA:
			stringType = "DATA";
			break;
		case DATA_FRAG:
			stringType = "DATA_FRAG";
			break;
		case MSG_LEN:
			stringType = "MSG_LEN";
			break;
		case MSG_ENTITY_ID:
			stringType = "MSG_ENTITY_ID";
			break;
		// Bytes with no constant above, such as 0x00, end up here.
		default:
			stringType = "UNKNOWN";		
		}
		return stringType;
	}

}
