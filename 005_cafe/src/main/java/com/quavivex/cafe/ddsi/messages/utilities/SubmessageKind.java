/*
 * Defines the byte codes for submessage kinds, and nameOf maps a code back to its constant name.
 */
package com.quavivex.cafe.ddsi.messages.utilities;

public final class SubmessageKind {

	public final static byte PAD = (byte) 0x01;

	public final static byte ACKNACK = (byte) 0x06;
	
	public final static byte HEARTBEAT = (byte) 0x07;
	
	public final static byte GAP = (byte) 0x08;
	
	public final static byte INFO_TS = (byte) 0x09;
	
	public final static byte INFO_SRC = (byte) 0x0c;
	
	public final static byte INFO_REPLY_IP4 = (byte) 0x0d;
	
	/**
	 * 0xe is the same value as 0x0e.
	 */
	public final static byte INFO_DST = (byte) 0xe;
	
	public final static byte INFO_REPLY = (byte) 0x0f;
	
	public final static byte NACK_FRAG = (byte) 0x12;
	
	public final static byte HEARTBEAT_FRAG = (byte) 0x13;
	
	public final static byte DATA = (byte) 0x15;
	
	public final static byte DATA_FRAG = (byte) 0x16;

	/**
	 * Codes above 0x7F are negative once cast to byte (0x81 is -127). nameOf takes a byte, so its
	 * case labels still match.
	 */
	public final static byte MSG_LEN = (byte) 0x81;

	public final static byte MSG_ENTITY_ID = (byte) 0x82;
	
	/**
	 * Returns the name of the matching constant. Any code not listed, such as 0x00 or 0x14, yields
	 * "UNKNOWN", so the result is never empty.
	 */
	public static String nameOf(byte kind) {
	    String name = "";
	    switch(kind) {
	        case PAD:
	            name = "PAD";
	            break;
	        case ACKNACK:
	            name = "ACKNACK";
	            break;
	        case HEARTBEAT:
	            name = "HEARTBEAT";
	            break;
	        case GAP:
	            name = "GAP";
	            break;
	        case INFO_TS:
	            name = "INFO_TS";
	            break;
	        case INFO_SRC:
	            name = "INFO_SRC";
	            break;
	        case INFO_REPLY_IP4:
	            name = "INFO_REPLY_IP4";
	            break;
	        case INFO_DST:
	            name = "INFO_DST";
	            break;
	        case INFO_REPLY:
	            name = "INFO_REPLY";
	            break;
	        case NACK_FRAG:
	            name = "NACK_FRAG";
	            break;
	        case HEARTBEAT_FRAG:
	            name = "HEARTBEAT_FRAG";
	            break;
	        case DATA:
	            name = "DATA";
	            break;
	        case DATA_FRAG:
	            name = "DATA_FRAG";
	            break;
	        case MSG_LEN:
	            name = "MSG_LEN";
	            break;
	        case MSG_ENTITY_ID:
	            name = "MSG_ENTITY_ID";
	            break;
	        default:
	            name = "UNKNOWN";
	            break;
	    }
	    return name;
	}

}
