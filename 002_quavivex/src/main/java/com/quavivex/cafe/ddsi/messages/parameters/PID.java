/*
 * Gives each parameter-list entry a fixed integer id, turns ids back into readable names, and
 * moves whole inline QoS blocks between buffers. The ids are plain int constants whose values fit
 * in 16 bits, because readInlineQos compares them against unsigned shorts read from the buffer.
 * getParameterIdToString is a pure lookup: a known id maps to a private name string, and any other
 * id falls back to a bracketed hex form, including some ids declared here. readInlineQos consumes
 * id/length pairs from the reader index up to and past the sentinel and returns them as one
 * buffer, which writeInlineQos can later append unchanged to an outgoing buffer. No state is kept
 * between calls; only the buffers passed in change.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Every member is static, so callers use the class only through its constants and static methods;
 * there is no instance data to share.
 */
public class PID {

    /**
     * Each QuaviVex-specific id below, 0x8000 through 0x8018, has this bit set, so a test such as
     * (id & PID_VENDORSPECIFIC_FLAG) != 0 separates them from the other ids here, which all lie
     * between 0x0000 and 0x0071. PID_QUAVIVEX_BUILTIN_ENDPOINTS has exactly this value, so
     * getParameterIdToString names 0x8000 as that parameter.
     */
    public static final int PID_VENDORSPECIFIC_FLAG = 0x8000;

    /**
     * No case in getParameterIdToString names this id, so it prints as "[0000]"; readInlineQos
     * treats a pad like any other entry and skips it by its length field.
     */
    public static final int PID_PAD  = 0x00;
    /**
     * readInlineQos stops at the first entry whose id equals this value; the two bytes after it
     * are skipped without being read, so the sentinel's length field is never checked. It has no
     * name either and prints as "[0001]".
     */
    public static final int PID_SENTINEL = 0x01;

    /**
     * Decimal and hex literals are mixed, but only the value counts: 0x0049 below is 73 and 0x0043
     * is 67. Each of these constants is a case label in getParameterIdToString, so a new id that
     * reuses the value of one already in the switch makes that switch fail to compile once the new
     * id is added to it.
     */
    public static final int   PID_USER_DATA =  44;
    public static final int   PID_TOPIC_NAME =  5;
    public static final int   PID_TYPE_NAME =  7;
    public static final int   PID_GROUP_DATA =  45;
    public static final int   PID_TOPIC_DATA =  46;
    public static final int   PID_DURABILITY =  29;
    public static final int   PID_DURABILITY_SERVICE =  30;
    public static final int   PID_DEADLINE =  35;
    public static final int   PID_LATENCY_BUDGET =  39;
    public static final int   PID_LIVELINESS =  27;
    public static final int   PID_RELIABILITY =  26;
    public static final int   PID_LIFESPAN =  43;
    public static final int   PID_DESTINATION_ORDER =  37;
    public static final int   PID_HISTORY =  64;
    public static final int   PID_RESOURCE_LIMITS =  65;
    public static final int   PID_OWNERSHIP =  31;
    public static final int   PID_OWNERSHIP_STRENGTH =  6;
    public static final int   PID_PRESENTATION =  33;
    public static final int   PID_PARTITION =  41;
    public static final int   PID_TIME_BASED_FILTER =  4;
    public static final int   PID_TRANSPORT_PRIORITY =  0x0049;

    /**
     * Locator, address and port ids are looked up by getParameterIdToString like the QoS ids
     * above; their names come out only through that method, because the name strings are private.
     */
    public static final int   PID_PROTOCOL_VERSION =  21;
    public static final int   PID_VENDORID =  22;
    public static final int   PID_UNICAST_LOCATOR =  47;
    public static final int   PID_MULTICAST_LOCATOR =  48;
    public static final int   PID_MULTICAST_IPADDRESS =  17;
    public static final int   PID_DEFAULT_UNICAST_LOCATOR =  49;
    public static final int   PID_DEFAULT_MULTICAST_LOCATOR =  0x0048;
    public static final int   PID_METATRAFFIC_UNICAST_LOCATOR =  50;
    public static final int   PID_METATRAFFIC_MULTICAST_LOCATOR =  51;

    public static final int   PID_DEFAULT_UNICAST_IPADDRESS =  12;
    public static final int   PID_DEFAULT_UNICAST_PORT =  14;

    public static final int   PID_METATRAFFIC_UNICAST_IPADDRESS =  0x0045;
    public static final int   PID_METATRAFFIC_UNICAST_PORT =  13;
    public static final int   PID_METATRAFFIC_MULTICAST_IPADDRESS =  11;
    public static final int   PID_METATRAFFIC_MULTICAST_PORT =  0x0046;

    /**
     * Each of these participant, endpoint and group ids has a named case in
     * getParameterIdToString.
     */
    public static final int   PID_EXPECTS_INLINE_QOS =  0x0043;
    public static final int   PID_PARTICIPANT_MANUAL_LIVELINESS_COUNT =  0x0034;
    public static final int   PID_PARTICIPANT_BUILTIN_ENDPOINTS =  0x0044;
    public static final int   PID_PARTICIPANT_LEASE_DURATION =  2;
    public static final int   PID_CONTENT_FILTER_PROPERTY =  0x0035;
    public static final int   PID_PARTICIPANT_GUID =  0x0050;
    public static final int   PID_PARTICIPANT_ENTITYID =  0x0051;
    public static final int   PID_GROUP_GUID =  0x0052;
    public static final int   PID_GROUP_ENTITYID =  0x0053;

    public static final int   PID_BUILTIN_ENDPOINT_SET = 0x0058;
    public static final int   PID_PROPERTY_LIST = 0x0059;
    public static final int   PID_TYPE_MAX_SIZE_SERIALIZED = 0x0060;
    public static final int   PID_ENTITY_NAME = 0x0062;

    /**
     * 0x0071 is the largest id outside the vendor range, which starts at 0x8000.
     */
    public static final int   PID_KEY_HASH = 0x0070;
    public static final int   PID_STATUS_INFO = 0x0071;

    /**
     * getParameterIdToString has no case for these three ids, so they print in hex:
     * PID_COHERENT_SET, 0x0056, becomes "[0056]".
     */
    public static final int   PID_CONTENT_FILTER_INFO = 0x0055;
    public static final int   PID_COHERENT_SET = 0x0056;
    public static final int   PID_DIRECTED_WRITE = 0x0057;

    public static final int   PID_ENDPOINT_GUID =  0x005a;

    /**
     * This id is also absent from getParameterIdToString, so it prints as "[0061]".
     */
    public static final int   PID_ORIGINAL_WRITER_INFO =  0x0061;

    //Reserved for QuaviVex-specific
    public static final int   PID_QUAVIVEX_BUILTIN_ENDPOINTS =  0x8000;
    /**
     * Vendor ids continue one by one up to 0x8018 and skip 0x8005, which no constant uses and
     * which therefore prints as "[8005]". Each constant in this block has a case in
     * getParameterIdToString.
     */
    public static final int   PID_QUAVIVEX_WRITER_INFO =  0x8001;
    public static final int   PID_QUAVIVEX_READER_DATA_LIFECYCLE =  0x8002;
    public static final int   PID_QUAVIVEX_WRITER_DATA_LIFECYCLE =  0x8003;
    public static final int   PID_QUAVIVEX_ENDPOINT_GUID =  0x8004;
    public static final int   PID_QUAVIVEX_RELAXED_QOS_MATCHING =  0x8006;
    public static final int   PID_QUAVIVEX_PARTICIPANT_VERSION_INFO =  0x8007;
    public static final int   PID_QUAVIVEX_NODE_NAME =  0x8008;
    public static final int   PID_QUAVIVEX_EXEC_NAME =  0x8009;
    public static final int   PID_QUAVIVEX_PROCESS_ID =  0x800a;
    public static final int   PID_QUAVIVEX_SERVICE_TYPE =  0x800b;
    public static final int   PID_QUAVIVEX_ENTITY_FACTORY =  0x800c;
    public static final int   PID_QUAVIVEX_WATCHDOG_SCHEDULING =  0x800d;
    public static final int   PID_QUAVIVEX_LISTENER_SCHEDULING =  0x800e;
    public static final int   PID_QUAVIVEX_SUBSCRIPTION_KEYS =  0x800f;
    public static final int   PID_QUAVIVEX_READER_LIFESPAN =  0x8010;
    public static final int   PID_QUAVIVEX_SHARE =  0x8011;
    public static final int   PID_QUAVIVEX_TYPE_DESCRIPTION =  0x8012;
    public static final int   PID_QUAVIVEX_LAN_ID =  0x8013;
    public static final int   PID_QUAVIVEX_ENDPOINT_GID =  0x8014;
    public static final int   PID_QUAVIVEX_GROUP_GID =  0x8015;
    public static final int   PID_QUAVIVEX_EOTINFO =  0x8016;
    public static final int   PID_QUAVIVEX_PART_CERT_NAME =  0x8017;
    public static final int   PID_QUAVIVEX_LAN_CERT_NAME =  0x8018;


    //Parameter names
    private static final String S_PID_USER_DATA  ="PID_USER_DATA";
    /**
     * These are private display names, returned only by getParameterIdToString. The switch alone
     * pairs each one with its id, so editing a string changes log and report text but no id.
     */
    private static final String S_PID_GROUP_DATA  ="PID_GROUP_DATA";
    private static final String S_PID_TOPIC_DATA  ="PID_TOPIC_DATA";
    private static final String S_PID_TOPIC_NAME  ="PID_TOPIC_NAME";
    private static final String S_PID_TYPE_NAME  ="PID_TYPE_NAME";
    private static final String S_PID_ENDPOINT_GUID  ="PID_ENDPOINT_GUID";
    private static final String S_PID_DURABILITY  ="PID_DURABILITY";
    private static final String S_PID_DURABILITY_SERVICE  ="PID_DURABILITY_SERVICE";
    private static final String S_PID_DEADLINE  ="PID_DEADLINE";
    private static final String S_PID_LATENCY_BUDGET  ="PID_LATENCY_BUDGET";
    private static final String S_PID_LIVELINESS  ="PID_LIVELINESS";
    private static final String S_PID_RELIABILITY  ="PID_RELIABILITY";
    private static final String S_PID_LIFESPAN  ="PID_LIFESPAN";
    private static final String S_PID_DESTINATION_ORDER  ="PID_DESTINATION_ORDER";
    private static final String S_PID_HISTORY  ="PID_HISTORY";
    private static final String S_PID_RESOURCE_LIMITS  ="PID_RESOURCE_LIMITS";
    private static final String S_PID_OWNERSHIP  ="PID_OWNERSHIP";
    private static final String S_PID_OWNERSHIP_STRENGTH  ="PID_OWNERSHIP_STRENGTH";
    private static final String S_PID_PRESENTATION  ="PID_PRESENTATION";
    private static final String S_PID_PARTITION  ="PID_PARTITION";
    private static final String S_PID_TIME_BASED_FILTER  ="PID_TIME_BASED_FILTER";
    private static final String S_PID_TRANSPORT_PRIORITY  ="PID_TRANSPORT_PRIORITY";


    private static final String S_PID_PROTOCOL_VERSION  ="PID_PROTOCOL_VERSION";
    private static final String S_PID_VENDORID  ="PID_VENDORID";
    private static final String S_PID_UNICAST_LOCATOR  ="PID_UNICAST_LOCATOR";
    private static final String S_PID_MULTICAST_LOCATOR  ="PID_MULTICAST_LOCATOR";
    private static final String S_PID_MULTICAST_IPADDRESS  ="PID_MULTICAST_IPADDRESS";
    private static final String S_PID_DEFAULT_UNICAST_LOCATOR  ="PID_DEFAULT_UNICAST_LOCATOR";
    private static final String S_PID_DEFAULT_MULTICAST_LOCATOR  ="PID_DEFAULT_MULTICAST_LOCATOR";

    private static final String S_PID_METATRAFFIC_UNICAST_LOCATOR  ="PID_METATRAFFIC_UNICAST_LOCATOR";
    private static final String S_PID_METATRAFFIC_MULTICAST_LOCATOR  ="PID_METATRAFFIC_MULTICAST_LOCATOR";


    private static final String S_PID_DEFAULT_UNICAST_IPADDRESS  ="PID_DEFAULT_UNICAST_IPADDRESS";
    private static final String S_PID_DEFAULT_UNICAST_PORT  ="PID_DEFAULT_UNICAST_PORT";

    private static final String S_PID_METATRAFFIC_UNICAST_IPADDRESS  ="PID_METATRAFFIC_UNICAST_IPADDRESS";
    private static final String S_PID_METATRAFFIC_UNICAST_PORT  ="PID_METATRAFFIC_UNICAST_PORT";
    private static final String S_PID_METATRAFFIC_MULTICAST_IPADDRESS  ="ID_METATRAFFIC_MULTICAST_IPADDRESS";
    private static final String S_PID_METATRAFFIC_MULTICAST_PORT  ="PID_METATRAFFIC_MULTICAST_PORT";

    private static final String S_PID_EXPECTS_INLINE_QOS  ="PID_EXPECTS_INLINE_QOS";
    private static final String S_PID_PARTICIPANT_MANUAL_LIVELINESS_COUNT  ="PID_PARTICIPANT_MANUAL_LIVELINESS_COUNT";
    private static final String S_PID_PARTICIPANT_BUILTIN_ENDPOINTS  ="PID_PARTICIPANT_BUILTIN_ENDPOINTS";
    private static final String S_PID_PARTICIPANT_LEASE_DURATION  ="PID_PARTICIPANT_LEASE_DURATION";
    private static final String S_PID_CONTENT_FILTER_PROPERTY  ="PID_CONTENT_FILTER_PROPERTY";
    private static final String S_PID_PARTICIPANT_GUID  ="PID_PARTICIPANT_GUID";
    private static final String S_PID_PARTICIPANT_ENTITYID  ="PID_PARTICIPANT_ENTITYID";
    private static final String S_PID_GROUP_GUID  ="PID_GROUP_GUID";
    private static final String S_PID_GROUP_ENTITYID  ="PID_GROUP_ENTITYID";
    private static final String S_PID_BUILTIN_ENDPOINT_SET ="PID_BUILTIN_ENDPOINT_SET";
    private static final String S_PID_PROPERTY_LIST ="PID_PROPERTY_LIST";
    private static final String S_PID_TYPE_MAX_SIZE_SERIALIZED ="PID_TYPE_MAX_SIZE_SERIALIZED";
    private static final String S_PID_ENTITY_NAME ="PID_ENTITY_NAME";

    private static final String S_PID_KEY_HASH ="PID_KEY_HASH";
    private static final String S_PID_STATUS_INFO ="PID_STATUS_INFO";

    //Reserved for QuaviVex-specific
    private static final String S_PID_QUAVIVEX_WRITER_INFO           =  "PID_QUAVIVEX_WRITER_INFO";
    /**
     * The vendor names are declared in a different order from the vendor ids, for example
     * BUILTIN_ENDPOINTS comes later here. Only the switch links a name to an id, so declaration
     * order does not matter.
     */
    private static final String S_PID_QUAVIVEX_READER_DATA_LIFECYCLE =  "PID_QUAVIVEX_READER_DATA_LIFECYCLE";
    private static final String S_PID_QUAVIVEX_WRITER_DATA_LIFECYCLE =  "PID_QUAVIVEX_WRITER_DATA_LIFECYCLE";
    private static final String S_PID_QUAVIVEX_ENDPOINT_GUID         =  "PID_QUAVIVEX_ENDPOINT_GUID";
    private static final String S_PID_QUAVIVEX_RELAXED_QOS_MATCHING  =  "PID_QUAVIVEX_RELAXED_QOS_MATCHING";
    private static final String S_PID_QUAVIVEX_PARTICIPANT_VERSION_INFO  =  "PID_QUAVIVEX_PARTICIPANT_VERSION_INFO";
    private static final String S_PID_QUAVIVEX_NODE_NAME             =  "PID_QUAVIVEX_NODE_NAME";
    private static final String S_PID_QUAVIVEX_EXEC_NAME             =  "PID_QUAVIVEX_EXEC_NAME";
    private static final String S_PID_QUAVIVEX_PROCESS_ID            =  "PID_QUAVIVEX_PROCESS_ID";
    private static final String S_PID_QUAVIVEX_SERVICE_TYPE          =  "PID_QUAVIVEX_SERVICE_TYPE";
    private static final String S_PID_QUAVIVEX_ENTITY_FACTORY        =  "PID_QUAVIVEX_ENTITY_FACTORY";
    private static final String S_PID_QUAVIVEX_WATCHDOG_SCHEDULING   =  "PID_QUAVIVEX_WATCHDOG_SCHEDULING";
    private static final String S_PID_QUAVIVEX_LISTENER_SCHEDULING   =  "PID_QUAVIVEX_LISTENER_SCHEDULING";
    private static final String S_PID_QUAVIVEX_SUBSCRIPTION_KEYS     =  "PID_QUAVIVEX_SUBSCRIPTION_KEYS";
    private static final String S_PID_QUAVIVEX_READER_LIFESPAN       =  "PID_QUAVIVEX_READER_LIFESPAN";
    private static final String S_PID_QUAVIVEX_SHARE                 =  "PID_QUAVIVEX_SHARE";
    private static final String S_PID_QUAVIVEX_TYPE_DESCRIPTION      =  "PID_QUAVIVEX_TYPE_DESCRIPTION";
    private static final String S_PID_QUAVIVEX_BUILTIN_ENDPOINTS     =  "PID_QUAVIVEX_BUILTIN_ENDPOINTS";
    private static final String S_PID_QUAVIVEX_LAN_ID                =  "PID_QUAVIVEX_LAN_ID";
    private static final String S_PID_QUAVIVEX_ENDPOINT_GID          =  "PID_QUAVIVEX_ENDPOINT_GID";
    private static final String S_PID_QUAVIVEX_GROUP_GID             =  "PID_QUAVIVEX_GROUP_GID";
    private static final String S_PID_QUAVIVEX_EOTINFO               =  "PID_QUAVIVEX_EOTINFO";
    private static final String S_PID_QUAVIVEX_PART_CERT_NAME        =  "PID_QUAVIVEX_PART_CERT_NAME";
    private static final String S_PID_QUAVIVEX_LAN_CERT_NAME         =  "PID_QUAVIVEX_LAN_CERT_NAME";


    /**
     * Looks the id up in a single switch and returns the matching private name string. For
     * example, 29 returns "PID_DURABILITY", while 3, which no constant here uses, falls to the
     * default branch. Case order does not matter, since the switch labels are distinct constants.
     */
    public static String getParameterIdToString(int parameterId) {
        // The null start value is overwritten on every path through the switch, including default,
        // so the method never returns null.
        String stringParameterId=null;

        switch (parameterId) {
            case PID_USER_DATA:
                stringParameterId = S_PID_USER_DATA;
                break;
            case PID_TOPIC_NAME:
                stringParameterId = S_PID_TOPIC_NAME;
                break;
            case PID_GROUP_DATA:
                stringParameterId = S_PID_GROUP_DATA;
                break;
            case PID_TOPIC_DATA:
                stringParameterId = S_PID_TOPIC_DATA;
                break;
            case PID_DURABILITY:
                stringParameterId = S_PID_DURABILITY;
                break;
            case PID_DURABILITY_SERVICE:
                stringParameterId = S_PID_DURABILITY_SERVICE;
                break;
            case PID_DEADLINE:
                stringParameterId = S_PID_DEADLINE;
                break;
            case PID_LATENCY_BUDGET:
                stringParameterId = S_PID_LATENCY_BUDGET;
                break;
            case PID_LIVELINESS:
                stringParameterId = S_PID_LIVELINESS;
                break;
            case PID_RELIABILITY:
                stringParameterId = S_PID_RELIABILITY;
                break;
            case PID_LIFESPAN:
                stringParameterId = S_PID_LIFESPAN;
                break;
            case PID_DESTINATION_ORDER:
                stringParameterId = S_PID_DESTINATION_ORDER;
                break;
            case PID_HISTORY:
                stringParameterId = S_PID_HISTORY;
                break;
            case PID_RESOURCE_LIMITS:
                stringParameterId = S_PID_RESOURCE_LIMITS;
                break;
            case PID_OWNERSHIP:
                stringParameterId = S_PID_OWNERSHIP;
                break;
            case PID_OWNERSHIP_STRENGTH:
                stringParameterId = S_PID_OWNERSHIP_STRENGTH;
                break;
            case PID_PRESENTATION:
                stringParameterId = S_PID_PRESENTATION;
                break;
            case PID_PARTITION:
                stringParameterId = S_PID_PARTITION;
                break;
            case PID_TIME_BASED_FILTER:
                stringParameterId = S_PID_TIME_BASED_FILTER;
                break;
            case PID_TRANSPORT_PRIORITY:
                stringParameterId = S_PID_TRANSPORT_PRIORITY;
                break;
            case PID_PROTOCOL_VERSION:
                stringParameterId = S_PID_PROTOCOL_VERSION;
                break;
            case PID_VENDORID:
                stringParameterId = S_PID_VENDORID;
                break;
            case PID_UNICAST_LOCATOR:
                stringParameterId = S_PID_UNICAST_LOCATOR;
                break;
            case PID_MULTICAST_LOCATOR:
                stringParameterId = S_PID_MULTICAST_LOCATOR;
                break;
            case PID_MULTICAST_IPADDRESS:
                stringParameterId = S_PID_MULTICAST_IPADDRESS;
                break;
            case PID_DEFAULT_UNICAST_LOCATOR:
                stringParameterId = S_PID_DEFAULT_UNICAST_LOCATOR;
                break;
            case PID_DEFAULT_MULTICAST_LOCATOR:
                stringParameterId = S_PID_DEFAULT_MULTICAST_LOCATOR;
                break;
            case PID_METATRAFFIC_UNICAST_LOCATOR:
                stringParameterId = S_PID_METATRAFFIC_UNICAST_LOCATOR;
                break;
            case PID_METATRAFFIC_MULTICAST_LOCATOR:
                stringParameterId = S_PID_METATRAFFIC_MULTICAST_LOCATOR;
                break;
            case PID_DEFAULT_UNICAST_IPADDRESS:
                stringParameterId = S_PID_DEFAULT_UNICAST_IPADDRESS;
                break;
            case PID_DEFAULT_UNICAST_PORT:
                stringParameterId = S_PID_DEFAULT_UNICAST_PORT;
                break;
            case PID_METATRAFFIC_UNICAST_IPADDRESS:
                stringParameterId = S_PID_METATRAFFIC_UNICAST_IPADDRESS;
                break;
            case PID_METATRAFFIC_UNICAST_PORT:
                stringParameterId = S_PID_METATRAFFIC_UNICAST_PORT;
                break;
            case PID_METATRAFFIC_MULTICAST_IPADDRESS:
                stringParameterId = S_PID_METATRAFFIC_MULTICAST_IPADDRESS;
                break;
            case PID_METATRAFFIC_MULTICAST_PORT:
                stringParameterId = S_PID_METATRAFFIC_MULTICAST_PORT;
                break;
            case PID_EXPECTS_INLINE_QOS:
                stringParameterId = S_PID_EXPECTS_INLINE_QOS;
                break;
            case PID_PARTICIPANT_MANUAL_LIVELINESS_COUNT:
                stringParameterId =S_PID_PARTICIPANT_MANUAL_LIVELINESS_COUNT;
                break;
            case PID_PARTICIPANT_BUILTIN_ENDPOINTS:
                stringParameterId =S_PID_PARTICIPANT_BUILTIN_ENDPOINTS;
                break;
            case PID_PARTICIPANT_LEASE_DURATION:
                stringParameterId =S_PID_PARTICIPANT_LEASE_DURATION;
                break;
            case PID_CONTENT_FILTER_PROPERTY:
                stringParameterId =S_PID_CONTENT_FILTER_PROPERTY;
                break;
            case PID_PARTICIPANT_GUID:
                stringParameterId =S_PID_PARTICIPANT_GUID;
                break;
            case PID_PARTICIPANT_ENTITYID:
                stringParameterId =S_PID_PARTICIPANT_ENTITYID;
                break;
            case PID_GROUP_GUID:
                stringParameterId =S_PID_GROUP_GUID;
                break;
            case PID_GROUP_ENTITYID:
                stringParameterId =S_PID_GROUP_ENTITYID;
                break;
            case PID_KEY_HASH:
                stringParameterId = S_PID_KEY_HASH;
                break;
            case PID_STATUS_INFO:
                stringParameterId = S_PID_STATUS_INFO;
                break;
            case PID_QUAVIVEX_WRITER_INFO:
                stringParameterId = S_PID_QUAVIVEX_WRITER_INFO;
                break;
            case PID_QUAVIVEX_READER_DATA_LIFECYCLE:
                stringParameterId = S_PID_QUAVIVEX_READER_DATA_LIFECYCLE;
                break;
            case PID_QUAVIVEX_WRITER_DATA_LIFECYCLE:
                stringParameterId = S_PID_QUAVIVEX_WRITER_DATA_LIFECYCLE;
                break;
            case PID_QUAVIVEX_ENDPOINT_GUID:
                stringParameterId = S_PID_QUAVIVEX_ENDPOINT_GUID;
                break;
            case PID_QUAVIVEX_RELAXED_QOS_MATCHING:
                stringParameterId = S_PID_QUAVIVEX_RELAXED_QOS_MATCHING;
                break;
            case PID_QUAVIVEX_PARTICIPANT_VERSION_INFO:
                stringParameterId = S_PID_QUAVIVEX_PARTICIPANT_VERSION_INFO;
                break;
            case PID_QUAVIVEX_NODE_NAME:
                stringParameterId = S_PID_QUAVIVEX_NODE_NAME;
                break;
            case PID_QUAVIVEX_EXEC_NAME:
                stringParameterId = S_PID_QUAVIVEX_EXEC_NAME;
                break;
            case PID_QUAVIVEX_PROCESS_ID:
                stringParameterId = S_PID_QUAVIVEX_PROCESS_ID;
                break;
            case PID_QUAVIVEX_SERVICE_TYPE:
                stringParameterId = S_PID_QUAVIVEX_SERVICE_TYPE;
                break;
            case PID_QUAVIVEX_ENTITY_FACTORY:
                stringParameterId = S_PID_QUAVIVEX_ENTITY_FACTORY;
                break;
            case PID_QUAVIVEX_WATCHDOG_SCHEDULING:
                stringParameterId = S_PID_QUAVIVEX_WATCHDOG_SCHEDULING;
                break;
            case PID_QUAVIVEX_LISTENER_SCHEDULING:
                stringParameterId = S_PID_QUAVIVEX_LISTENER_SCHEDULING;
                break;
            case PID_QUAVIVEX_SUBSCRIPTION_KEYS:
                stringParameterId = S_PID_QUAVIVEX_SUBSCRIPTION_KEYS;
                break;
            case PID_QUAVIVEX_READER_LIFESPAN:
                stringParameterId = S_PID_QUAVIVEX_READER_LIFESPAN;
                break;
            case PID_QUAVIVEX_SHARE:
                stringParameterId = S_PID_QUAVIVEX_SHARE;
                break;
            case PID_QUAVIVEX_TYPE_DESCRIPTION:
                stringParameterId = S_PID_QUAVIVEX_TYPE_DESCRIPTION;
                break;
            case PID_QUAVIVEX_LAN_ID:
                stringParameterId = S_PID_QUAVIVEX_LAN_ID;
                break;
            case PID_QUAVIVEX_GROUP_GID:
                stringParameterId = S_PID_QUAVIVEX_GROUP_GID;
                break;
            case PID_QUAVIVEX_BUILTIN_ENDPOINTS:
                stringParameterId = S_PID_QUAVIVEX_BUILTIN_ENDPOINTS;
                break;
            case PID_QUAVIVEX_ENDPOINT_GID:
                stringParameterId = S_PID_QUAVIVEX_ENDPOINT_GID;
                break;
            case PID_QUAVIVEX_LAN_CERT_NAME:
                stringParameterId = S_PID_QUAVIVEX_LAN_CERT_NAME;
                break;
            case PID_QUAVIVEX_PART_CERT_NAME:
                stringParameterId = S_PID_QUAVIVEX_PART_CERT_NAME;
                break;
            case PID_QUAVIVEX_EOTINFO:
                stringParameterId = S_PID_QUAVIVEX_EOTINFO;
                break;
            case PID_ENDPOINT_GUID:
                stringParameterId = S_PID_ENDPOINT_GUID;
                break;
            case PID_TYPE_NAME:
                stringParameterId = S_PID_TYPE_NAME;
                break;
            case PID_BUILTIN_ENDPOINT_SET:
                stringParameterId = S_PID_BUILTIN_ENDPOINT_SET;
                break;
            case PID_PROPERTY_LIST:
                stringParameterId = S_PID_PROPERTY_LIST;
                break;
            case PID_TYPE_MAX_SIZE_SERIALIZED:
                stringParameterId = S_PID_TYPE_MAX_SIZE_SERIALIZED;
                break;
            case PID_ENTITY_NAME:
                stringParameterId = S_PID_ENTITY_NAME;
                break;
            default:
                // %04x pads to at least four lowercase hex digits: 3 becomes "[0003]" and 0x801f
                // becomes "[801f]". A negative int prints in its full two's-complement form, so -1
                // becomes "[ffffffff]".
                stringParameterId = String.format("[%04x]", parameterId);
        }
        return stringParameterId;

    }

    // Skips all parameters up to and including the sentinel and returns them as one buffer
    public static ChannelBuffer readInlineQos(ChannelBuffer buffer) {
        // Records where the block begins so the returned buffer can cover everything from here to
        // the end of the sentinel. The buffer must be backed by an accessible array, because
        // array() and arrayOffset() are used at the end; otherwise Netty throws
        // UnsupportedOperationException. Ids and lengths are read as 16-bit values in the buffer's
        // own byte order.
        int start = buffer.readerIndex();
        // Each pass reads one id; any id other than PID_SENTINEL, including PID_PAD, is followed
        // by a length that is read and then skipped. Trace with start index s and one entry of id
        // 0x0070 and length 16: the id and length move the index to s+4, the skip to s+20, the
        // sentinel id to s+22 and the final skip to s+24. If no sentinel is found, a read
        // eventually passes the writer index and Netty throws IndexOutOfBoundsException, leaving
        // the reader index part-way through the block.
        while(buffer.readUnsignedShort()!=PID_SENTINEL){
            int paramLength= buffer.readUnsignedShort();
            // Skips exactly paramLength bytes with no rounding, so a length that is not the real
            // size of its entry misaligns every id that follows. A length reaching beyond the
            // writer index makes readerIndex(int) throw IndexOutOfBoundsException.
            buffer.readerIndex(buffer.readerIndex() + paramLength);
        }
        // Steps over the sentinel's two-byte length field, so the caller's reader index ends just
        // after the whole block and the returned buffer includes it. A later writeInlineQos then
        // emits a list that still ends in a sentinel.
        buffer.readerIndex(buffer.readerIndex()+2);
        // readerIndex is relative to the buffer while array() is the whole backing array, so
        // arrayOffset() is added to find the first byte; without it a sliced buffer would point at
        // the wrong bytes. wrappedBuffer makes a view over that same array rather than a copy, so
        // later writes to those bytes of the source show up in the result. The length is end minus
        // start, 24 in the trace above, and the source byte order is kept.
        return ChannelBuffers.wrappedBuffer(buffer.order(),buffer.array(),start + buffer.arrayOffset(),buffer.readerIndex() - start);
    }

    /**
     * Appends the bytes of inlineQoS between its reader and writer indexes to buffer at buffer's
     * writer index. It adds no header, sentinel or padding, so inlineQoS must already be a
     * complete block, such as the one readInlineQos returns.
     */
    public static void writeInlineQos(ChannelBuffer buffer,ChannelBuffer inlineQoS) {
        // Netty's writeBytes(ChannelBuffer) advances the source's reader index by the number of
        // bytes moved, so a second call with the same inlineQoS writes nothing unless its reader
        // index is reset first.
        buffer.writeBytes(inlineQoS);
    }

}
