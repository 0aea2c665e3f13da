/*
 * Byte codes for RTPS submessage kinds, plus a lookup that turns a code into its name and falls
 * back to UNKNOWN.
 */
package com.quavivex.cafe.ddsi.messages.utilities;

public final class SubmessageKind {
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
	 * 0x81 and 0x82 exceed Byte.MAX_VALUE, so the casts store them as -127 and -126. A byte read
	 * from a buffer with the same bits still equals them, which lets the switch below match.
	 */
	public static final byte MSG_LEN = (byte) 0x81;
	public static final byte MSG_ENTITY_ID = (byte) 0x82;

    /**
     * Retrieve the human readable name associated with the provided submessage type.
     * @param submessageType the submessage id
     * @return the submessage name as a String
     */
    public static String getSubmessageName(byte submessageType) {
        // Any code without a case, such as 0x02, keeps this default, and the method returns
        // "UNKNOWN".
        String name = "UNKNOWN";
        // Switching on a byte works because every case label is a compile-time byte constant. A
        // new kind needs both a constant and a case here.
        switch (submessageType) {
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
            break;
        }
        return name;
    }
}
