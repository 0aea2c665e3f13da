/*
 * Defines the numeric ids that tag entries of a serialized parameter list, a printable name for
 * most of them, and a scanner that finds where such a list ends. getParameterName maps an id to
 * its name through one switch and formats any id without a case as bracketed hex.
 * extractParameterList walks the id and length headers from the buffer's reader index up to and
 * including the sentinel entry. It then returns a view over exactly those bytes and leaves the
 * source's reader index just past them. Every member is static and nothing is kept between calls.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public final class ParameterIds {
    /**
     * Shares 0x8000 with QUAVIVEX_BUILTIN_ENDPOINTS_ALT_ID. getParameterName has a case for this
     * constant only; a case for both would be a duplicate label and would not compile.
     */
    public static final int QUAVIVEX_BUILTIN_ENDPOINTS_ID = 0x8000;
    /**
     * Id 0 gets no special treatment in extractParameterList: like any id other than SENTINEL_ID
     * it is followed by a length that is skipped, and getParameterName has no case for it, so it
     * prints as "[0000]".
     */
    public static final int PAD_ID = 0;
    /**
     * The only id that stops the extractParameterList loop; it is compared with the unsigned
     * 16-bit value read from the buffer, so a list without it keeps the scan going until a read or
     * index move passes the readable bytes and throws IndexOutOfBoundsException. getParameterName
     * prints it as "[0001]".
     */
    public static final int SENTINEL_ID = 1;

    /**
     * Every id from here to TRANSPORT_PRIORITY_ID has a case in getParameterName; declaration
     * order does not matter because the switch selects by value, so 26 gives "PID_RELIABILITY"
     * wherever it is declared.
     */
    public static final int USER_DATA_ID = 44;
    public static final int TOPIC_NAME_ID = 5;
    public static final int TYPE_NAME_ID = 7;
    public static final int GROUP_DATA_ID = 45;
    public static final int TOPIC_DATA_ID = 46;
    public static final int DURABILITY_ID = 29;
    public static final int DURABILITY_SERVICE_ID = 30;
    public static final int DEADLINE_ID = 35;
    public static final int LATENCY_BUDGET_ID = 39;
    public static final int LIVELINESS_ID = 27;
    public static final int RELIABILITY_ID = 26;
    public static final int LIFESPAN_ID = 43;
    public static final int DESTINATION_ORDER_ID = 37;
    public static final int HISTORY_ID = 64;
    public static final int RESOURCE_LIMITS_ID = 65;
    public static final int OWNERSHIP_ID = 31;
    public static final int OWNERSHIP_STRENGTH_ID = 6;
    public static final int PRESENTATION_ID = 33;
    public static final int PARTITION_ID = 41;
    public static final int TIME_BASED_FILTER_ID = 4;
    public static final int TRANSPORT_PRIORITY_ID = 73;

    /**
     * Each id in this group has a name case; a new id given a case must not reuse any value
     * already used as a label, or the switch in getParameterName will not compile.
     */
    public static final int PROTOCOL_VERSION_ID = 21;
    public static final int VENDORID_ID = 22;
    public static final int UNICAST_LOCATOR_ID = 47;
    public static final int MULTICAST_LOCATOR_ID = 48;
    public static final int MULTICAST_IPADDRESS_ID = 17;
    public static final int DEFAULT_UNICAST_LOCATOR_ID = 49;
    public static final int DEFAULT_MULTICAST_LOCATOR_ID = 72;
    public static final int METATRAFFIC_UNICAST_LOCATOR_ID = 50;
    public static final int METATRAFFIC_MULTICAST_LOCATOR_ID = 51;
    public static final int DEFAULT_UNICAST_IPADDRESS_ID = 12;
    public static final int DEFAULT_UNICAST_PORT_ID = 14;
    public static final int METATRAFFIC_UNICAST_IPADDRESS_ID = 69;
    public static final int METATRAFFIC_UNICAST_PORT_ID = 13;
    public static final int METATRAFFIC_MULTICAST_IPADDRESS_ID = 11;
    public static final int METATRAFFIC_MULTICAST_PORT_ID = 70;
    public static final int EXPECTS_INLINE_QOS_ID = 67;
    public static final int PARTICIPANT_MANUAL_LIVELINESS_COUNT_ID = 52;
    public static final int PARTICIPANT_BUILTIN_ENDPOINTS_ID = 68;
    public static final int PARTICIPANT_LEASE_DURATION_ID = 2;
    public static final int CONTENT_FILTER_PROPERTY_ID = 53;

    /**
     * All seven ids here have cases; values in the 80 to 96 span that no constant declares, such
     * as 84 and 91 to 95, print as "[0054]" and "[005b]" to "[005f]".
     */
    public static final int PARTICIPANT_GUID_ID = 80;
    public static final int PARTICIPANT_ENTITYID_ID = 81;
    public static final int GROUP_GUID_ID = 82;
    public static final int GROUP_ENTITYID_ID = 83;
    public static final int BUILTIN_ENDPOINT_SET_ID = 88;
    public static final int PROPERTY_LIST_ID = 89;
    public static final int TYPE_MAX_SIZE_SERIALIZED_ID = 96;

    public static final int ENTITY_NAME_ID = 98;

    public static final int KEY_HASH_ID = 112;
    public static final int STATUS_INFO_ID = 113;
    /**
     * UNMAPPED_85_ID, UNMAPPED_86_ID, UNMAPPED_87_ID and UNMAPPED_97_ID have no case in
     * getParameterName, so they print through the default format as "[0055]", "[0056]", "[0057]"
     * and "[0061]".
     */
    public static final int UNMAPPED_85_ID = 85;
    public static final int UNMAPPED_86_ID = 86;
    public static final int UNMAPPED_87_ID = 87;
    /**
     * Unlike its neighbours, 90 does have a case and prints as "PID_ENDPOINT_GUID"; it is a
     * different value from QUAVIVEX_ENDPOINT_GUID_ID 0x8004, which prints with its own name.
     */
    public static final int ENDPOINT_GUID_ID = 90;
    public static final int UNMAPPED_97_ID = 97;

    /**
     * Same value as QUAVIVEX_BUILTIN_ENDPOINTS_ID, so either constant resolves to
     * "PID_QUAVIVEX_BUILTIN_ENDPOINTS".
     */
    public static final int QUAVIVEX_BUILTIN_ENDPOINTS_ALT_ID = 0x8000;
    /**
     * The vendor range runs from 0x8000 to 0x8018 and each declared value has a case; 0x8005 is
     * not declared, so getParameterName(0x8005) returns "[8005]".
     */
    public static final int QUAVIVEX_WRITER_INFO_ID = 0x8001;
    public static final int QUAVIVEX_READER_DATA_LIFECYCLE_ID = 0x8002;
    public static final int QUAVIVEX_WRITER_DATA_LIFECYCLE_ID = 0x8003;
    public static final int QUAVIVEX_ENDPOINT_GUID_ID = 0x8004;
    public static final int QUAVIVEX_RELAXED_QOS_MATCHING_ID = 0x8006;
    public static final int QUAVIVEX_PARTICIPANT_VERSION_INFO_ID = 0x8007;
    public static final int QUAVIVEX_NODE_NAME_ID = 0x8008;
    public static final int QUAVIVEX_EXEC_NAME_ID = 0x8009;
    public static final int QUAVIVEX_PROCESS_ID_ID = 0x800A;
    public static final int QUAVIVEX_SERVICE_TYPE_ID = 0x800B;
    public static final int QUAVIVEX_ENTITY_FACTORY_ID = 0x800C;
    public static final int QUAVIVEX_WATCHDOG_SCHEDULING_ID = 0x800D;
    public static final int QUAVIVEX_LISTENER_SCHEDULING_ID = 0x800E;
    public static final int QUAVIVEX_SUBSCRIPTION_KEYS_ID = 0x800F;
    public static final int QUAVIVEX_READER_LIFESPAN_ID = 0x8010;
    public static final int QUAVIVEX_SHARE_ID = 0x8011;
    public static final int QUAVIVEX_TYPE_DESCRIPTION_ID = 0x8012;
    public static final int QUAVIVEX_LAN_ID_ID = 0x8013;
    public static final int QUAVIVEX_ENDPOINT_GID_ID = 0x8014;
    public static final int QUAVIVEX_GROUP_GID_ID = 0x8015;
    public static final int QUAVIVEX_EOTINFO_ID = 0x8016;
    public static final int QUAVIVEX_PART_CERT_NAME_ID = 0x8017;
    public static final int QUAVIVEX_LAN_CERT_NAME_ID = 0x8018;

    /**
     * The names are private, so getParameterName is the only way to reach them, and each string is
     * returned by exactly one case.
     */
    private static final String USER_DATA_NAME = "PID_USER_DATA";
    private static final String GROUP_DATA_NAME = "PID_GROUP_DATA";
    private static final String TOPIC_DATA_NAME = "PID_TOPIC_DATA";
    private static final String TOPIC_NAME_NAME = "PID_TOPIC_NAME";
    private static final String TYPE_NAME_NAME = "PID_TYPE_NAME";
    private static final String ENDPOINT_GUID_NAME = "PID_ENDPOINT_GUID";
    private static final String DURABILITY_NAME = "PID_DURABILITY";
    private static final String DURABILITY_SERVICE_NAME = "PID_DURABILITY_SERVICE";
    private static final String DEADLINE_NAME = "PID_DEADLINE";
    private static final String LATENCY_BUDGET_NAME = "PID_LATENCY_BUDGET";
    private static final String LIVELINESS_NAME = "PID_LIVELINESS";
    private static final String RELIABILITY_NAME = "PID_RELIABILITY";
    private static final String LIFESPAN_NAME = "PID_LIFESPAN";
    private static final String DESTINATION_ORDER_NAME = "PID_DESTINATION_ORDER";
    private static final String HISTORY_NAME = "PID_HISTORY";
    private static final String RESOURCE_LIMITS_NAME = "PID_RESOURCE_LIMITS";
    private static final String OWNERSHIP_NAME = "PID_OWNERSHIP";
    private static final String OWNERSHIP_STRENGTH_NAME = "PID_OWNERSHIP_STRENGTH";
    private static final String PRESENTATION_NAME = "PID_PRESENTATION";
    private static final String PARTITION_NAME = "PID_PARTITION";
    private static final String TIME_BASED_FILTER_NAME = "PID_TIME_BASED_FILTER";
    private static final String TRANSPORT_PRIORITY_NAME = "PID_TRANSPORT_PRIORITY";

    private static final String PROTOCOL_VERSION_NAME = "PID_PROTOCOL_VERSION";
    private static final String VENDORID_NAME = "PID_VENDORID";
    private static final String UNICAST_LOCATOR_NAME = "PID_UNICAST_LOCATOR";
    private static final String MULTICAST_LOCATOR_NAME = "PID_MULTICAST_LOCATOR";
    private static final String MULTICAST_IPADDRESS_NAME = "PID_MULTICAST_IPADDRESS";
    private static final String DEFAULT_UNICAST_LOCATOR_NAME = "PID_DEFAULT_UNICAST_LOCATOR";
    private static final String DEFAULT_MULTICAST_LOCATOR_NAME = "PID_DEFAULT_MULTICAST_LOCATOR";
    private static final String METATRAFFIC_UNICAST_LOCATOR_NAME = "PID_METATRAFFIC_UNICAST_LOCATOR";
    private static final String METATRAFFIC_MULTICAST_LOCATOR_NAME = "PID_METATRAFFIC_MULTICAST_LOCATOR";
    private static final String DEFAULT_UNICAST_IPADDRESS_NAME = "PID_DEFAULT_UNICAST_IPADDRESS";
    private static final String DEFAULT_UNICAST_PORT_NAME = "PID_DEFAULT_UNICAST_PORT";
    private static final String METATRAFFIC_UNICAST_IPADDRESS_NAME = "PID_METATRAFFIC_UNICAST_IPADDRESS";
    private static final String METATRAFFIC_UNICAST_PORT_NAME = "PID_METATRAFFIC_UNICAST_PORT";
    private static final String METATRAFFIC_MULTICAST_IPADDRESS_NAME = "ID_METATRAFFIC_MULTICAST_IPADDRESS";
    private static final String METATRAFFIC_MULTICAST_PORT_NAME = "PID_METATRAFFIC_MULTICAST_PORT";
    private static final String EXPECTS_INLINE_QOS_NAME = "PID_EXPECTS_INLINE_QOS";
    private static final String PARTICIPANT_MANUAL_LIVELINESS_COUNT_NAME = "PID_PARTICIPANT_MANUAL_LIVELINESS_COUNT";
    private static final String PARTICIPANT_BUILTIN_ENDPOINTS_NAME = "PID_PARTICIPANT_BUILTIN_ENDPOINTS";
    private static final String PARTICIPANT_LEASE_DURATION_NAME = "PID_PARTICIPANT_LEASE_DURATION";
    private static final String CONTENT_FILTER_PROPERTY_NAME = "PID_CONTENT_FILTER_PROPERTY";

    private static final String PARTICIPANT_GUID_NAME = "PID_PARTICIPANT_GUID";
    private static final String PARTICIPANT_ENTITYID_NAME = "PID_PARTICIPANT_ENTITYID";
    private static final String GROUP_GUID_NAME = "PID_GROUP_GUID";
    private static final String GROUP_ENTITYID_NAME = "PID_GROUP_ENTITYID";
    private static final String BUILTIN_ENDPOINT_SET_NAME = "PID_BUILTIN_ENDPOINT_SET";
    private static final String PROPERTY_LIST_NAME = "PID_PROPERTY_LIST";
    private static final String TYPE_MAX_SIZE_SERIALIZED_NAME = "PID_TYPE_MAX_SIZE_SERIALIZED";
    private static final String ENTITY_NAME_NAME = "PID_ENTITY_NAME";
    private static final String KEY_HASH_NAME = "PID_KEY_HASH";
    private static final String STATUS_INFO_NAME = "PID_STATUS_INFO";
    private static final String QUAVIVEX_WRITER_INFO_NAME = "PID_QUAVIVEX_WRITER_INFO";
    private static final String QUAVIVEX_READER_DATA_LIFECYCLE_NAME = "PID_QUAVIVEX_READER_DATA_LIFECYCLE";
    private static final String QUAVIVEX_WRITER_DATA_LIFECYCLE_NAME = "PID_QUAVIVEX_WRITER_DATA_LIFECYCLE";
    private static final String QUAVIVEX_ENDPOINT_GUID_NAME = "PID_QUAVIVEX_ENDPOINT_GUID";
    private static final String QUAVIVEX_RELAXED_QOS_MATCHING_NAME = "PID_QUAVIVEX_RELAXED_QOS_MATCHING";
    private static final String QUAVIVEX_PARTICIPANT_VERSION_INFO_NAME = "PID_QUAVIVEX_PARTICIPANT_VERSION_INFO";
    private static final String QUAVIVEX_NODE_NAME_NAME = "PID_QUAVIVEX_NODE_NAME";
    private static final String QUAVIVEX_EXEC_NAME_NAME = "PID_QUAVIVEX_EXEC_NAME";
    private static final String QUAVIVEX_PROCESS_ID_NAME = "PID_QUAVIVEX_PROCESS_ID";
    private static final String QUAVIVEX_SERVICE_TYPE_NAME = "PID_QUAVIVEX_SERVICE_TYPE";
    private static final String QUAVIVEX_ENTITY_FACTORY_NAME = "PID_QUAVIVEX_ENTITY_FACTORY";
    private static final String QUAVIVEX_WATCHDOG_SCHEDULING_NAME = "PID_QUAVIVEX_WATCHDOG_SCHEDULING";
    private static final String QUAVIVEX_LISTENER_SCHEDULING_NAME = "PID_QUAVIVEX_LISTENER_SCHEDULING";
    private static final String QUAVIVEX_SUBSCRIPTION_KEYS_NAME = "PID_QUAVIVEX_SUBSCRIPTION_KEYS";
    private static final String QUAVIVEX_READER_LIFESPAN_NAME = "PID_QUAVIVEX_READER_LIFESPAN";
    private static final String QUAVIVEX_SHARE_NAME = "PID_QUAVIVEX_SHARE";
    private static final String QUAVIVEX_TYPE_DESCRIPTION_NAME = "PID_QUAVIVEX_TYPE_DESCRIPTION";
    private static final String QUAVIVEX_BUILTIN_ENDPOINTS_NAME = "PID_QUAVIVEX_BUILTIN_ENDPOINTS";
    private static final String QUAVIVEX_LAN_ID_NAME = "PID_QUAVIVEX_LAN_ID";
    private static final String QUAVIVEX_ENDPOINT_GID_NAME = "PID_QUAVIVEX_ENDPOINT_GID";
    private static final String QUAVIVEX_GROUP_GID_NAME = "PID_QUAVIVEX_GROUP_GID";
    private static final String QUAVIVEX_EOTINFO_NAME = "PID_QUAVIVEX_EOTINFO";
    private static final String QUAVIVEX_PART_CERT_NAME_NAME = "PID_QUAVIVEX_PART_CERT_NAME";
    private static final String QUAVIVEX_LAN_CERT_NAME_NAME = "PID_QUAVIVEX_LAN_CERT_NAME";

    /**
     * Returns the name for id through a switch on its value: a declared id with a matching name
     * constant gets that string, and every other int falls to the default, so the result is never
     * null. For example 26 gives "PID_RELIABILITY", 0x800A gives "PID_QUAVIVEX_PROCESS_ID" and 85
     * gives "[0055]".
     */
    public static String getParameterName(int id) {
        String name;

        switch (id) {
        case DURABILITY_ID:
            name = DURABILITY_NAME;
            break;

        case DURABILITY_SERVICE_ID:
            name = DURABILITY_SERVICE_NAME;
            break;

        case DEADLINE_ID:
            name = DEADLINE_NAME;
            break;

        case LATENCY_BUDGET_ID:
            name = LATENCY_BUDGET_NAME;
            break;

        case LIVELINESS_ID:
            name = LIVELINESS_NAME;
            break;

        case RELIABILITY_ID:
            name = RELIABILITY_NAME;
            break;

        case OWNERSHIP_ID:
            name = OWNERSHIP_NAME;
            break;

        case OWNERSHIP_STRENGTH_ID:
            name = OWNERSHIP_STRENGTH_NAME;
            break;

        case TRANSPORT_PRIORITY_ID:
            name = TRANSPORT_PRIORITY_NAME;
            break;

        case LIFESPAN_ID:
            name = LIFESPAN_NAME;
            break;

        case USER_DATA_ID:
            name = USER_DATA_NAME;
            break;

        case DESTINATION_ORDER_ID:
            name = DESTINATION_ORDER_NAME;
            break;

        case HISTORY_ID:
            name = HISTORY_NAME;
            break;

        case RESOURCE_LIMITS_ID:
            name = RESOURCE_LIMITS_NAME;
            break;

        case PRESENTATION_ID:
            name = PRESENTATION_NAME;
            break;

        case PARTITION_ID:
            name = PARTITION_NAME;
            break;

        case TOPIC_DATA_ID:
            name = TOPIC_DATA_NAME;
            break;

        case GROUP_DATA_ID:
            name = GROUP_DATA_NAME;
            break;

        case TIME_BASED_FILTER_ID:
            name = TIME_BASED_FILTER_NAME;
            break;

        case CONTENT_FILTER_PROPERTY_ID:
            name = CONTENT_FILTER_PROPERTY_NAME;
            break;

        case PARTICIPANT_LEASE_DURATION_ID:
            name = PARTICIPANT_LEASE_DURATION_NAME;
            break;

        case TOPIC_NAME_ID:
            name = TOPIC_NAME_NAME;
            break;

        case TYPE_NAME_ID:
            name = TYPE_NAME_NAME;
            break;

        case ENDPOINT_GUID_ID:
            name = ENDPOINT_GUID_NAME;
            break;

        case ENTITY_NAME_ID:
            name = ENTITY_NAME_NAME;
            break;

        case KEY_HASH_ID:
            name = KEY_HASH_NAME;
            break;

        case STATUS_INFO_ID:
            name = STATUS_INFO_NAME;
            break;

        case PROTOCOL_VERSION_ID:
            name = PROTOCOL_VERSION_NAME;
            break;

        case VENDORID_ID:
            name = VENDORID_NAME;
            break;

        case UNICAST_LOCATOR_ID:
            name = UNICAST_LOCATOR_NAME;
            break;

        case MULTICAST_LOCATOR_ID:
            name = MULTICAST_LOCATOR_NAME;
            break;

        case MULTICAST_IPADDRESS_ID:
            name = MULTICAST_IPADDRESS_NAME;
            break;

        case DEFAULT_UNICAST_LOCATOR_ID:
            name = DEFAULT_UNICAST_LOCATOR_NAME;
            break;

        case DEFAULT_MULTICAST_LOCATOR_ID:
            name = DEFAULT_MULTICAST_LOCATOR_NAME;
            break;

        case METATRAFFIC_UNICAST_LOCATOR_ID:
            name = METATRAFFIC_UNICAST_LOCATOR_NAME;
            break;

        case METATRAFFIC_MULTICAST_LOCATOR_ID:
            name = METATRAFFIC_MULTICAST_LOCATOR_NAME;
            break;

        case DEFAULT_UNICAST_IPADDRESS_ID:
            name = DEFAULT_UNICAST_IPADDRESS_NAME;
            break;

        case DEFAULT_UNICAST_PORT_ID:
            name = DEFAULT_UNICAST_PORT_NAME;
            break;

        case METATRAFFIC_UNICAST_IPADDRESS_ID:
            name = METATRAFFIC_UNICAST_IPADDRESS_NAME;
            break;

        case METATRAFFIC_UNICAST_PORT_ID:
            name = METATRAFFIC_UNICAST_PORT_NAME;
            break;

        case METATRAFFIC_MULTICAST_IPADDRESS_ID:
            name = METATRAFFIC_MULTICAST_IPADDRESS_NAME;
            break;

        case METATRAFFIC_MULTICAST_PORT_ID:
            name = METATRAFFIC_MULTICAST_PORT_NAME;
            break;

        case EXPECTS_INLINE_QOS_ID:
            name = EXPECTS_INLINE_QOS_NAME;
            break;

        case PARTICIPANT_MANUAL_LIVELINESS_COUNT_ID:
            name = PARTICIPANT_MANUAL_LIVELINESS_COUNT_NAME;
            break;

        case PARTICIPANT_BUILTIN_ENDPOINTS_ID:
            name = PARTICIPANT_BUILTIN_ENDPOINTS_NAME;
            break;

        case TYPE_MAX_SIZE_SERIALIZED_ID:
            name = TYPE_MAX_SIZE_SERIALIZED_NAME;
            break;

        case PARTICIPANT_GUID_ID:
            name = PARTICIPANT_GUID_NAME;
            break;

        case PARTICIPANT_ENTITYID_ID:
            name = PARTICIPANT_ENTITYID_NAME;
            break;

        case GROUP_GUID_ID:
            name = GROUP_GUID_NAME;
            break;

        case GROUP_ENTITYID_ID:
            name = GROUP_ENTITYID_NAME;
            break;

        case BUILTIN_ENDPOINT_SET_ID:
            name = BUILTIN_ENDPOINT_SET_NAME;
            break;

        case PROPERTY_LIST_ID:
            name = PROPERTY_LIST_NAME;
            break;
        // The vendor cases follow in numeric order from 0x8001, with the 0x8000 label placed later
        // between the type description and LAN id cases; case order does not change the result
        // because each label is distinct.
        case QUAVIVEX_WRITER_INFO_ID:
            name = QUAVIVEX_WRITER_INFO_NAME;
            break;
        case QUAVIVEX_READER_DATA_LIFECYCLE_ID:
            name = QUAVIVEX_READER_DATA_LIFECYCLE_NAME;
            break;
        case QUAVIVEX_WRITER_DATA_LIFECYCLE_ID:
            name = QUAVIVEX_WRITER_DATA_LIFECYCLE_NAME;
            break;
        case QUAVIVEX_ENDPOINT_GUID_ID:
            name = QUAVIVEX_ENDPOINT_GUID_NAME;
            break;
        case QUAVIVEX_RELAXED_QOS_MATCHING_ID:
            name = QUAVIVEX_RELAXED_QOS_MATCHING_NAME;
            break;
        case QUAVIVEX_PARTICIPANT_VERSION_INFO_ID:
            name = QUAVIVEX_PARTICIPANT_VERSION_INFO_NAME;
            break;
        case QUAVIVEX_NODE_NAME_ID:
            name = QUAVIVEX_NODE_NAME_NAME;
            break;
        case QUAVIVEX_EXEC_NAME_ID:
            name = QUAVIVEX_EXEC_NAME_NAME;
            break;
        case QUAVIVEX_PROCESS_ID_ID:
            name = QUAVIVEX_PROCESS_ID_NAME;
            break;
        case QUAVIVEX_SERVICE_TYPE_ID:
            name = QUAVIVEX_SERVICE_TYPE_NAME;
            break;
        case QUAVIVEX_ENTITY_FACTORY_ID:
            name = QUAVIVEX_ENTITY_FACTORY_NAME;
            break;
        case QUAVIVEX_WATCHDOG_SCHEDULING_ID:
            name = QUAVIVEX_WATCHDOG_SCHEDULING_NAME;
            break;
        case QUAVIVEX_LISTENER_SCHEDULING_ID:
            name = QUAVIVEX_LISTENER_SCHEDULING_NAME;
            break;
        case QUAVIVEX_SUBSCRIPTION_KEYS_ID:
            name = QUAVIVEX_SUBSCRIPTION_KEYS_NAME;
            break;
        case QUAVIVEX_READER_LIFESPAN_ID:
            name = QUAVIVEX_READER_LIFESPAN_NAME;
            break;
        case QUAVIVEX_SHARE_ID:
            name = QUAVIVEX_SHARE_NAME;
            break;
        case QUAVIVEX_TYPE_DESCRIPTION_ID:
            name = QUAVIVEX_TYPE_DESCRIPTION_NAME;
            break;
        case QUAVIVEX_BUILTIN_ENDPOINTS_ID:
            name = QUAVIVEX_BUILTIN_ENDPOINTS_NAME;
            break;
        case QUAVIVEX_LAN_ID_ID:
            name = QUAVIVEX_LAN_ID_NAME;
            break;
        case QUAVIVEX_ENDPOINT_GID_ID:
            name = QUAVIVEX_ENDPOINT_GID_NAME;
            break;
        case QUAVIVEX_GROUP_GID_ID:
            name = QUAVIVEX_GROUP_GID_NAME;
            break;
        case QUAVIVEX_EOTINFO_ID:
            name = QUAVIVEX_EOTINFO_NAME;
            break;
        case QUAVIVEX_PART_CERT_NAME_ID:
            name = QUAVIVEX_PART_CERT_NAME_NAME;
            break;
        case QUAVIVEX_LAN_CERT_NAME_ID:
            name = QUAVIVEX_LAN_CERT_NAME_NAME;
            break;

        default:
            // %04x writes the id in lowercase hex padded to at least four digits and never
            // truncates it: 97 gives "[0061]", 0x12345 gives "[12345]", and a negative int prints
            // its 32-bit two's complement, so -1 gives "[ffffffff]".
            name = String.format("[%04x]", id);
        }
        return name;
    }

    /**
     * Precondition: the reader index sits on the first parameter header and m has a backing array,
     * since array() and arrayOffset() build the result. On return m's reader index has moved past
     * the whole list, sentinel included, so a caller can go on reading what follows. Worked case
     * from reader index 0: an id 5 entry with length 8 spans bytes 0 to 11, the sentinel id is
     * read at 12 to 13, the two-byte skip moves to 16, and the result covers 16 bytes.
     */
    public static ChannelBuffer extractParameterList(ChannelBuffer m) {
        // Saved so the returned view starts at the first header rather than where the loop stops.
        int base = m.readerIndex();
        int id;
        do {
            // readUnsignedShort follows m's byte order, so the sentinel value 1 and every length
            // are recognised only when that order matches how the list was written; the value is 0
            // to 65535 and never negative.
            id = m.readUnsignedShort();
            // Any id other than 1, including PAD_ID and values this class does not declare, is
            // treated as a header followed by a length; the loop never checks the id against the
            // other constants.
            if (id != SENTINEL_ID) {
                // The length counts value bytes only, so moving the reader index by it skips the
                // value unread; a length of 0 moves nothing, and one reaching past the writer
                // index makes readerIndex throw IndexOutOfBoundsException.
                int l = m.readUnsignedShort();
                m.readerIndex(m.readerIndex() + l);
            }
        } while (id != SENTINEL_ID);

        // skip the two bytes following the sentinel id
        m.readerIndex(m.readerIndex() + 2);

        // The view starts at base + arrayOffset() because buffer indices and backing-array indices
        // differ when m is itself a slice of a larger array, and its length readerIndex - base
        // equals the bytes just walked. wrappedBuffer shares the array without copying, so later
        // changes to those bytes show through the result, and passing m.order() keeps the byte
        // order used while scanning.
        ChannelBuffer ret = ChannelBuffers.wrappedBuffer(m.order(), m
                .array(), base + m.arrayOffset(), m.readerIndex() - base);
        return ret;
    }

    /**
     * Copies b's readable bytes into buffer, moving b's reader index up to its writer index and
     * buffer's writer index forward by the same count.
     */
    private static void writeBuffer(ChannelBuffer buffer, ChannelBuffer b) {
        buffer.writeBytes(b);
    }
}
