/*
 * Names the submessage id bytes as constants and turns an id back into its text name, giving
 * "UNKNOWN" for any byte not listed.
 */
package com.quavivex.cafe.ddsi.messages.utilities;

public final class SubmessageKind { 
    public static final byte PAD_ID = 0x01;
    public static final byte ACKNACK_ID = 0x06;
    public static final byte HEARTBEAT_ID = 0x07;
    public static final byte GAP_ID = 0x08;
    public static final byte INFO_TS_ID = 0x09;
    public static final byte INFO_SRC_ID = 0x0c;
    public static final byte INFO_REPLY_IP4_ID = 0x0d;
    public static final byte INFO_DST_ID = 0x0e;
    public static final byte INFO_REPLY_ID = 0x0f;
    public static final byte NACK_FRAG_ID = 0x12;
    public static final byte HEARTBEAT_FRAG_ID = 0x13;
    public static final byte DATA_ID = 0x15;
    public static final byte DATA_FRAG_ID = 0x16;
    
    /**
     * 0x81 and 0x82 exceed the byte range, so the cast stores them as -127 and -126; since nameOf
     * compares signed bytes, a raw 0x81 read from a buffer still matches.
     */
    public static final byte MSG_LEN_ID = (byte) 0x81;
    public static final byte MSG_ENTITY_ID_ID = (byte) 0x82;
    
    /**
     * Each listed id maps to its constant's name without the _ID suffix; case order has no effect
     * in this switch.
     */
    public static String nameOf(byte id) {
        switch (id) {
            case MSG_LEN_ID: return "MSG_LEN";
            case MSG_ENTITY_ID_ID: return "MSG_ENTITY_ID";
            case PAD_ID: return "PAD";
            case ACKNACK_ID : return "ACKNACK";
            case HEARTBEAT_ID: return "HEARTBEAT";
            case GAP_ID: return "GAP";
            case INFO_TS_ID: return "INFO_TS";
            case INFO_SRC_ID: return "INFO_SRC";
            case INFO_REPLY_IP4_ID: return "INFO_REPLY_IP4";
            case INFO_DST_ID: return "INFO_DST";
            case INFO_REPLY_ID: return "INFO_REPLY";
            case  DATA_ID: return "DATA";
            case DATA_FRAG_ID: return "DATA_FRAG";
            case NACK_FRAG_ID : return "NACK_FRAG";
            case HEARTBEAT_FRAG_ID: return "HEARTBEAT_FRAG";
            default: return "UNKNOWN";
        }
    }



}
