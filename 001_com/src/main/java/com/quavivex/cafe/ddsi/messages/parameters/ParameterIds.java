/*
 * Defines the numeric ids that tag entries in a parameter list, turns an id into a readable label,
 * and cuts a whole parameter list out of a buffer. describeId maps an id to a fixed label and
 * falls back to bracketed hex for any value it has no case for. readParameterList walks the list's
 * id/length entries up to the sentinel id 1, moves the source buffer's reader index past them, and
 * returns a buffer over exactly those bytes. The class holds no mutable state; every field is a
 * static final constant, so the methods can be called in any order from any thread.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * A final class whose members are all static; callers use the constants and helpers directly and
 * never need an instance.
 */
public final class ParameterIds {
	
	/**
	 * Same value as quavivexBuiltinEndpointsCopyId. A switch cannot repeat a label, so both share
	 * the single 32768 case in describeId.
	 */
	public static final int      quavivexBuiltinEndpointsId = 0x8000;

	/* Parameter ids. */
	
	public static final int      zeroId                         = 0;    // 00
	/**
	 * Value 1 is the sentinel that readParameterList stops at. An entry with this id ends the
	 * list, so no ordinary parameter may use it.
	 */
	public static final int      oneId                          = 1;    // 01

	/**
	 * The standard ids below are not in numeric order, but describeId lists its cases sorted by
	 * value. The trailing comments give each value in hex, for example 44 is 0x2c, to match how
	 * the ids appear in a hex dump.
	 */
	public static final int      userDataId                     = 44;   // 2c
	public static final int      topicNameId                    = 5;    // 05
	public static final int      typeNameId                     = 7;    // 07
	public static final int      groupDataId                    = 45;   // 2d
	public static final int      topicDataId                    = 46;   // 2e
	public static final int 	 durabilityId                   = 29;   // 1d
	public static final int      durabilityServiceId            = 30;   // 1e
	public static final int      deadlineId                     = 35;   // 23
	public static final int      latencyBudgetId                = 39;   // 27
	public static final int      livelinessId                   = 27;   // 1b
	public static final int      reliabilityId                  = 26;   // 1a
	public static final int      lifespanId                     = 43;   // 2b
	public static final int      destinationOrderId             = 37;   // 25
	public static final int      historyId                      = 64;   // 40
	public static final int      resourceLimitsId               = 65;   // 41
	public static final int      ownershipId                    = 31;   // 1f
	public static final int      ownershipStrengthId            = 6;    // 06
	public static final int      presentationId                 = 33;   // 21
	public static final int      partitionId                    = 41;   // 29
	public static final int      timeBasedFilterId              = 4;    // 04
	public static final int      transportPriorityId            = 73;   // 49
	/**
	 * This group covers protocol version, vendor, locator, address and port entries. Values range
	 * from 11 to 73 and are spread across the standard block rather than kept together.
	 */
	public static final int      protocolVersionId              = 21;   // 15
	public static final int      vendorIdId                     = 22;   // 16
	public static final int      unicastLocatorId               = 47;   // 2f
	public static final int      multicastLocatorId             = 48;   // 30
	public static final int      multicastIpAddressId           = 17;   // 11
	public static final int      defaultUnicastLocatorId        = 49;   // 31
	public static final int      defaultMulticastLocatorId      = 72;   // 48
	public static final int      metatrafficUnicastLocatorId    = 50;   // 32
	public static final int      metatrafficMulticastLocatorId  = 51;   // 33
	public static final int      defaultUnicastIpAddressId      = 12;   // 0c
	public static final int      defaultUnicastPortId           = 14;   // 0e
	public static final int      metatrafficUnicastIpAddressId  = 69;   // 45
	public static final int      metatrafficUnicastPortId       = 13;   // 0d
	public static final int      metatrafficMulticastIpAddressId = 11;  // 0b
	public static final int      metatrafficMulticastPortId     = 70;   // 46
	public static final int      expectsInlineQosId             = 67;   // 43
	public static final int      participantManualLivelinessCountId = 52;// 34
	public static final int      participantBuiltinEndpointsId  = 68;   // 44
	public static final int      participantLeaseDurationId     = 2;    // 02
	public static final int      contentFilterPropertyId        = 53;   // 35
	                                                                
	/**
	 * From here the ids are written in hex while describeId uses decimal case labels. So 0x50 to
	 * 0x53 appear there as cases 80 to 83.
	 */
	public static final int 	 participantGuidId              = 0x50;
	public static final int      participantEntityId            = 0x51;
	public static final int      groupGuidId                    = 0x52;
	public static final int      groupEntityId                  = 0x53;
	
	/**
	 * In describeId these hex values appear as decimal cases: 0x58 is 88, 0x59 is 89, 0x60 is 96,
	 * 0x62 is 98, 0x70 is 112 and 0x71 is 113.
	 */
	public static final int 	 builtinEndpointSetId           = 0x58;
	public static final int 	 propertyListId                 = 0x59;
	public static final int 	 typeMaxSizeSerializedId        = 0x60;
	public static final int 	 entityNameId                   = 0x62;
	public static final int 	 keyHashId                      = 0x70;
	public static final int 	 statusInfoId                   = 0x71;
	/**
	 * idValue85 through idValue87 and idValue97 have no case in describeId. They therefore print
	 * as bracketed hex; for example 0x55 gives "[0055]" and 0x61 gives "[0061]".
	 */
	public static final int         idValue85                      = 0x55;
	public static final int 	 idValue86                      = 0x56;
	public static final int		 idValue87                      = 0x57;
	/**
	 * 0x5a is 90, which describeId labels as PID_ENDPOINT_GUID.
	 */
	public static final int      endpointGuidId                 = 0x5a;
	public static final int      idValue97                      = 0x61;
	
	//Vendor specific ids
	public static final int      quavivexBuiltinEndpointsCopyId = 0x8000;// Decimal value is -> 32768
	/**
	 * The vendor-specific ids run upward from 0x8000. No constant exists for 0x8005 or for 0x801A
	 * to 0x801F. describeId has no case for those values, so 0x8005 comes back as "[8005]".
	 */
	public static final int      quavivexWriterInfoId          = 0x8001;// Decimal value is -> 32769
	public static final int      quavivexReaderDataLifecycleId = 0x8002;// Decimal value is -> 32770
	public static final int      quavivexWriterDataLifecycleId = 0x8003;// Decimal value is -> 32771
	public static final int      quavivexEndpointGuidId        = 0x8004;// Decimal value is -> 32772
	public static final int      quavivexRelaxedQosMatchingId  = 0x8006;// Decimal value is -> 32774
	public static final int      quavivexParticipantVersionInfoId = 0x8007;// Decimal value is -> 32775
	public static final int      quavivexNodeNameId            = 0x8008;// Decimal value is -> 32776
	public static final int      quavivexExecNameId            = 0x8009;// Decimal value is -> 32777
	public static final int      quavivexProcessIdId           = 0x800A;// Decimal value is -> 32778
	public static final int      quavivexServiceTypeId         = 0x800B;// Decimal value is -> 32779
	public static final int      quavivexEntityFactoryId       = 0x800C;// Decimal value is -> 32780
	public static final int      quavivexWatchdogSchedulingId  = 0x800D;// Decimal value is -> 32781
	public static final int      quavivexListenerSchedulingId  = 0x800E;// Decimal value is -> 32782
	public static final int      quavivexSubscriptionKeysId    = 0x800F;// Decimal value is -> 32783
	public static final int      quavivexReaderLifespanId      = 0x8010;// Decimal value is -> 32784
	public static final int      quavivexShareId               = 0x8011;// Decimal value is -> 32785
	public static final int      quavivexTypeDescriptionId     = 0x8012;// Decimal value is -> 32786
	public static final int      quavivexLanId                 = 0x8013;// Decimal value is -> 32787
	public static final int      quavivexEndpointGidId         = 0x8014;// Decimal value is -> 32788
	public static final int      quavivexGroupGidId            = 0x8015;// Decimal value is -> 32789
	public static final int      quavivexEotInfoId             = 0x8016;// Decimal value is -> 32790
	public static final int      quavivexPartCertNameId        = 0x8017;// Decimal value is -> 32791
	public static final int      quavivexLanCertNameId         = 0x8018;// Decimal value is -> 32792
	public static final int      quavivexServiceLevelId        = 0x8019;// Decimal value is -> 32793
	/**
	 * The secondary locator ids jump from 0x8019 to 0x8020. In decimal that jump is from 32793 to
	 * 32800, and describeId's cases follow the same gap.
	 */
	public static final int      quavivexSecondaryDefaultUnicastLocatorId  = 0x8020;// Decimal value is -> 32800
	public static final int      quavivexSecondaryDefaultMulticastLocatorId = 0x8021;// Decimal value is -> 32801
	public static final int      quavivexSecondaryMetatrafficUnicastLocatorId = 0x8022;// Decimal value is -> 32802
	public static final int      quavivexSecondaryMetatrafficMulticastLocatorId = 0x8023;// Decimal value is -> 32803
	public static final int      quavivexRoutingLocatorId = 0x8024;// Decimal value is -> 32804
	


	
	/**
	 * Returns a label for a parameter id so it can be printed. A known value returns its fixed
	 * name; for example describeId(2) gives "PID_PARTICIPANT_LEASE_DURATION". Any other value
	 * falls through to the hex form at the end.
	 */
	public static String describeId(final int parameterId) {
		// Every case returns at once, so there is no fall-through between labels. The labels must
		// be distinct compile-time constants, which is why each value appears only once even where
		// two fields share it.
		switch (parameterId) {
			case 2: return "PID_PARTICIPANT_LEASE_DURATION";
			case 4: return "PID_TIME_BASED_FILTER";
			case 5: return "PID_TOPIC_NAME";
			case 6: return "PID_OWNERSHIP_STRENGTH";
			case 7: return "PID_TYPE_NAME";
			case 11: return "ID_METATRAFFIC_MULTICAST_IPADDRESS";
			case 12: return "PID_DEFAULT_UNICAST_IPADDRESS";
			case 13: return "PID_METATRAFFIC_UNICAST_PORT";
			case 14: return "PID_DEFAULT_UNICAST_PORT";
			case 17: return "PID_MULTICAST_IPADDRESS";
			case 21: return "PID_PROTOCOL_VERSION";
			case 22: return "PID_VENDORID";
			case 26: return "PID_RELIABILITY";
			case 27: return "PID_LIVELINESS";
			case 29: return "PID_DURABILITY";
			case 30: return "PID_DURABILITY_SERVICE";
			case 31: return "PID_OWNERSHIP";
			case 33: return "PID_PRESENTATION";
			case 35: return "PID_DEADLINE";
			case 37: return "PID_DESTINATION_ORDER";
			case 39: return "PID_LATENCY_BUDGET";
			case 41: return "PID_PARTITION";
			case 43: return "PID_LIFESPAN";
			// These three cases return the private name fields declared below instead of literals.
			// The text returned is the same either way.
			case 44: return userDataPidName;
			case 45: return groupDataPidName;
			case 46: return topicDataPidName;
			case 47: return "PID_UNICAST_LOCATOR";
			case 48: return "PID_MULTICAST_LOCATOR";
			case 49: return "PID_DEFAULT_UNICAST_LOCATOR";
			case 50: return "PID_METATRAFFIC_UNICAST_LOCATOR";
			case 51: return "PID_METATRAFFIC_MULTICAST_LOCATOR";
			case 52: return "PID_PARTICIPANT_MANUAL_LIVELINESS_COUNT";
			case 53: return "PID_CONTENT_FILTER_PROPERTY";
			case 64: return "PID_HISTORY";
			case 65: return "PID_RESOURCE_LIMITS";
			case 67: return "PID_EXPECTS_INLINE_QOS";
			case 68: return "PID_PARTICIPANT_BUILTIN_ENDPOINTS";
			case 69: return "PID_METATRAFFIC_UNICAST_IPADDRESS";
			case 70: return "PID_METATRAFFIC_MULTICAST_PORT";
			case 72: return "PID_DEFAULT_MULTICAST_LOCATOR";
			case 73: return "PID_TRANSPORT_PRIORITY";
			case 80: return "PID_PARTICIPANT_GUID";
			case 81: return "PID_PARTICIPANT_ENTITYID";
			case 82: return "PID_GROUP_GUID";
			case 83: return "PID_GROUP_ENTITYID";
			case 88: return "PID_BUILTIN_ENDPOINT_SET";
			case 89: return "PID_PROPERTY_LIST";
			case 90: return "PID_ENDPOINT_GUID";
			case 96: return "PID_TYPE_MAX_SIZE_SERIALIZED";
			case 98: return "PID_ENTITY_NAME";
			case 112: return "PID_KEY_HASH";
			case 113: return "PID_STATUS_INFO";
			// Any id of 32768 or higher reaches these cases only if the caller passes it as an
			// unsigned value. A readUnsignedShort result qualifies, but a sign-extended short
			// would be negative and end up in the hex fallback.
			case 32768: return "PID_QUAVIVEX_BUILTIN_ENDPOINTS";
			case 32769: return "PID_QUAVIVEX_WRITER_INFO";
			case 32770: return "PID_QUAVIVEX_READER_DATA_LIFECYCLE";
			case 32771: return "PID_QUAVIVEX_WRITER_DATA_LIFECYCLE";
			case 32772: return "PID_QUAVIVEX_ENDPOINT_GUID";
			case 32774: return "PID_QUAVIVEX_RELAXED_QOS_MATCHING";
			case 32775: return "PID_QUAVIVEX_PARTICIPANT_VERSION_INFO";
			case 32776: return "PID_QUAVIVEX_NODE_NAME";
			case 32777: return "PID_QUAVIVEX_EXEC_NAME";
			case 32778: return "PID_QUAVIVEX_PROCESS_ID";
			case 32779: return "PID_QUAVIVEX_SERVICE_TYPE";
			case 32780: return "PID_QUAVIVEX_ENTITY_FACTORY";
			case 32781: return "PID_QUAVIVEX_WATCHDOG_SCHEDULING";
			case 32782: return "PID_QUAVIVEX_LISTENER_SCHEDULING";
			case 32783: return "PID_QUAVIVEX_SUBSCRIPTION_KEYS";
			case 32784: return "PID_QUAVIVEX_READER_LIFESPAN";
			case 32785: return "PID_QUAVIVEX_SHARE";
			case 32786: return "PID_QUAVIVEX_TYPE_DESCRIPTION";
			case 32787: return "PID_QUAVIVEX_LAN_ID";
			case 32788: return "PID_QUAVIVEX_ENDPOINT_GID";
			case 32789: return "PID_QUAVIVEX_GROUP_GID";
			case 32790: return "PID_QUAVIVEX_EOTINFO";
			case 32791: return "PID_QUAVIVEX_PART_CERT_NAME";
			case 32792: return "PID_QUAVIVEX_LAN_CERT_NAME";
			case 32793: return "PID_QUAVIVEX_SERVICE_LEVEL";
			case 32800: return "PID_QUAVIVEX_SECONDARY_DEFAULT_UNICAST_LOCATOR";
			case 32801: return "PID_QUAVIVEX_SECONDARY_DEFAULT_MULTICAST_LOCATOR";
			case 32802: return "PID_QUAVIVEX_SECONDARY_METATRAFFIC_UNICAST_LOCATOR";
			case 32803: return "PID_QUAVIVEX_SECONDARY_METATRAFFIC_MULTICAST_LOCATOR";
			case 32804: return "PID_QUAVIVEX_ROUTING_LOCATOR";

		}
		// Unknown ids are formatted as at least four lowercase hex digits in brackets. For
		// example, 300 is 0x12c and prints as "[012c]", and 0x12345 prints as "[12345]" because
		// the width is only a minimum. A negative int prints its two's-complement form, so -1
		// gives "[ffffffff]".
		return String.format("[%04x]", parameterId);
	}
	
	/**
	 * describeId returns the first three of these strings for ids 44, 45 and 46. The remaining
	 * strings hold the same labels that describeId returns as literals for their ids.
	 */
	private static final String userDataPidName = "PID_USER_DATA";
	private static final String groupDataPidName = "PID_GROUP_DATA";
	private static final String topicDataPidName = "PID_TOPIC_DATA";
	private static final String topicNamePidName = "PID_TOPIC_NAME";
	private static final String typeNamePidName = "PID_TYPE_NAME";
	private static final String endpointGuidPidName = "PID_ENDPOINT_GUID";

	private static final String durabilityPidName = "PID_DURABILITY";      
	private static final String durabilityServicePidName = "PID_DURABILITY_SERVICE"; 
	private static final String deadlinePidName = "PID_DEADLINE";             
	private static final String latencyBudgetPidName = "PID_LATENCY_BUDGET";      
	private static final String livelinessPidName = "PID_LIVELINESS";           
	private static final String reliabilityPidName = "PID_RELIABILITY";          
	private static final String lifespanPidName = "PID_LIFESPAN";             
	private static final String destinationOrderPidName = "PID_DESTINATION_ORDER";    
	private static final String historyPidName = "PID_HISTORY";                
	private static final String resourceLimitsPidName = "PID_RESOURCE_LIMITS";         
	private static final String ownershipPidName = "PID_OWNERSHIP";               
	private static final String ownershipStrengthPidName = "PID_OWNERSHIP_STRENGTH";      
	private static final String presentationPidName = "PID_PRESENTATION";              
	private static final String partitionPidName = "PID_PARTITION";                 
	private static final String timeBasedFilterPidName = "PID_TIME_BASED_FILTER";          
	private static final String transportPriorityPidName = "PID_TRANSPORT_PRIORITY";         
	private static final String protocolVersionPidName = "PID_PROTOCOL_VERSION";            
	private static final String vendorIdPidName = "PID_VENDORID";                   
	private static final String unicastLocatorPidName = "PID_UNICAST_LOCATOR";             
	private static final String multicastLocatorPidName = "PID_MULTICAST_LOCATOR";           
	private static final String multicastIpAddressPidName = "PID_MULTICAST_IPADDRESS";         
	private static final String defaultUnicastLocatorPidName = "PID_DEFAULT_UNICAST_LOCATOR";      
	private static final String defaultMulticastLocatorPidName = "PID_DEFAULT_MULTICAST_LOCATOR";    
	private static final String metatrafficUnicastLocatorPidName = "PID_METATRAFFIC_UNICAST_LOCATOR";   
	private static final String metatrafficMulticastLocatorPidName = "PID_METATRAFFIC_MULTICAST_LOCATOR"; 
	private static final String defaultUnicastIpAddressPidName = "PID_DEFAULT_UNICAST_IPADDRESS";    
	private static final String defaultUnicastPortPidName = "PID_DEFAULT_UNICAST_PORT";          
	private static final String metatrafficUnicastIpAddressPidName = "PID_METATRAFFIC_UNICAST_IPADDRESS"; 
	private static final String metatrafficUnicastPortPidName = "PID_METATRAFFIC_UNICAST_PORT";      
	/**
	 * This label has no leading P. It matches the literal that describeId returns for id 11, so
	 * both stay consistent if either is changed.
	 */
	private static final String metatrafficMulticastIpAddressPidName = "ID_METATRAFFIC_MULTICAST_IPADDRESS";
	private static final String metatrafficMulticastPortPidName = "PID_METATRAFFIC_MULTICAST_PORT";    
	private static final String expectsInlineQosPidName = "PID_EXPECTS_INLINE_QOS";          
	private static final String participantManualLivelinessCountPidName = "PID_PARTICIPANT_MANUAL_LIVELINESS_COUNT";
	private static final String participantBuiltinEndpointsPidName = "PID_PARTICIPANT_BUILTIN_ENDPOINTS";     
	private static final String participantLeaseDurationPidName = "PID_PARTICIPANT_LEASE_DURATION";        
	private static final String contentFilterPropertyPidName = "PID_CONTENT_FILTER_PROPERTY";         
	private static final String participantGuidPidName = "PID_PARTICIPANT_GUID";               
	private static final String participantEntityIdPidName = "PID_PARTICIPANT_ENTITYID";     
	private static final String groupGuidPidName = "PID_GROUP_GUID";                     
	private static final String groupEntityIdPidName = "PID_GROUP_ENTITYID";         
	private static final String builtinEndpointSetPidName = "PID_BUILTIN_ENDPOINT_SET";    
	private static final String propertyListPidName = "PID_PROPERTY_LIST";                
	private static final String typeMaxSizeSerializedPidName = "PID_TYPE_MAX_SIZE_SERIALIZED";         
	private static final String entityNamePidName = "PID_ENTITY_NAME";                    
	private static final String keyHashPidName = "PID_KEY_HASH";       
	private static final String statusInfoPidName = "PID_STATUS_INFO";      

	//Vendor Specific ids
	private static final String quavivexWriterInfoPidName = "PID_QUAVIVEX_WRITER_INFO";
	private static final String quavivexReaderDataLifecyclePidName = "PID_QUAVIVEX_READER_DATA_LIFECYCLE";
	private static final String quavivexWriterDataLifecyclePidName = "PID_QUAVIVEX_WRITER_DATA_LIFECYCLE";
	private static final String quavivexEndpointGuidPidName = "PID_QUAVIVEX_ENDPOINT_GUID";
	private static final String quavivexRelaxedQosMatchingPidName = "PID_QUAVIVEX_RELAXED_QOS_MATCHING";
	private static final String quavivexParticipantVersionInfoPidName = "PID_QUAVIVEX_PARTICIPANT_VERSION_INFO";
	private static final String quavivexNodeNamePidName = "PID_QUAVIVEX_NODE_NAME";
	private static final String quavivexExecNamePidName = "PID_QUAVIVEX_EXEC_NAME";
	private static final String quavivexProcessIdPidName = "PID_QUAVIVEX_PROCESS_ID";
	private static final String quavivexServiceTypePidName = "PID_QUAVIVEX_SERVICE_TYPE";
	private static final String quavivexEntityFactoryPidName = "PID_QUAVIVEX_ENTITY_FACTORY";
	private static final String quavivexWatchdogSchedulingPidName = "PID_QUAVIVEX_WATCHDOG_SCHEDULING";
	private static final String quavivexListenerSchedulingPidName = "PID_QUAVIVEX_LISTENER_SCHEDULING";
	private static final String quavivexSubscriptionKeysPidName = "PID_QUAVIVEX_SUBSCRIPTION_KEYS";
	private static final String quavivexReaderLifespanPidName = "PID_QUAVIVEX_READER_LIFESPAN";
	private static final String quavivexSharePidName = "PID_QUAVIVEX_SHARE";
	private static final String quavivexTypeDescriptionPidName = "PID_QUAVIVEX_TYPE_DESCRIPTION";
	private static final String quavivexBuiltinEndpointsPidName = "PID_QUAVIVEX_BUILTIN_ENDPOINTS";
	private static final String quavivexLanIdPidName = "PID_QUAVIVEX_LAN_ID";
	private static final String quavivexEndpointGidPidName = "PID_QUAVIVEX_ENDPOINT_GID";
	private static final String quavivexGroupGidPidName = "PID_QUAVIVEX_GROUP_GID";
	private static final String quavivexEotInfoPidName = "PID_QUAVIVEX_EOTINFO";
	private static final String quavivexPartCertNamePidName = "PID_QUAVIVEX_PART_CERT_NAME";
	private static final String quavivexLanCertNamePidName = "PID_QUAVIVEX_LAN_CERT_NAME";
	private static final String quavivexServiceLevelPidName = "PID_QUAVIVEX_SERVICE_LEVEL";
	private static final String quavivexSecondaryDefaultUnicastLocatorPidName = "PID_QUAVIVEX_SECONDARY_DEFAULT_UNICAST_LOCATOR";
	private static final String quavivexSecondaryDefaultMulticastLocatorPidName = "PID_QUAVIVEX_SECONDARY_DEFAULT_MULTICAST_LOCATOR";
	private static final String quavivexSecondaryMetatrafficUnicastLocatorPidName = "PID_QUAVIVEX_SECONDARY_METATRAFFIC_UNICAST_LOCATOR";
	private static final String quavivexSecondaryMetatrafficMulticastLocatorPidName = "PID_QUAVIVEX_SECONDARY_METATRAFFIC_MULTICAST_LOCATOR";
	private static final String quavivexRoutingLocatorPidName = "PID_QUAVIVEX_ROUTING_LOCATOR";



	/**
	 * Consumes one complete parameter list starting at the buffer's reader index and returns a
	 * buffer covering those same bytes, sentinel included. Each entry is a two-byte id followed by
	 * a two-byte length and that many value bytes, read in the buffer's own byte order. The buffer
	 * must have an accessible backing array, because the result is built from array(). If no
	 * sentinel is found, a read or reader-index move past the writer index throws
	 * IndexOutOfBoundsException.
	 */
	public static ChannelBuffer readParameterList(final ChannelBuffer buffer) {
		// The start position is captured before any reads. It is needed later to compute both the
		// offset and the length of the returned slice.
		final int begin = buffer.readerIndex();
		// skip parameters until the sentinel id 1
		for (int parameterId = buffer.readUnsignedShort(); parameterId != 1; parameterId = buffer.readUnsignedShort()) {
			// The length counts only the value bytes; the four header bytes have already been
			// consumed by the two reads. For example, an entry with id 5 and length 4 occupies 8
			// bytes in total.
			final int length = buffer.readUnsignedShort();
			// Value bytes are skipped without being parsed, so entries of any id, including id 0
			// and unknown vendor ids, pass through unchanged. Moving the reader index past the
			// writer index throws instead of silently truncating.
			buffer.readerIndex(buffer.readerIndex() + length);
		}
		// read sentinel
		buffer.readerIndex(buffer.readerIndex() + 2);
		// The begin value is relative to the buffer's own index space, so adding arrayOffset turns
		// it into a position within the backing array. The length is the number of bytes consumed,
		// 12 in the trace above. wrappedBuffer shares the array rather than copying it, so writes
		// through either buffer are visible in the other. Passing the original order keeps
		// multi-byte reads on the result in the same endianness.
		return ChannelBuffers.wrappedBuffer(buffer.order(), buffer.array(), begin + buffer.arrayOffset(), buffer.readerIndex() - begin);
	}

	/**
	 * Copies every readable byte of value into buffer. This advances buffer's writer index and
	 * value's reader index by the same count, so value has nothing left to read afterwards.
	 */
	private static void writeBuffer(final ChannelBuffer buffer, final ChannelBuffer value) {
		buffer.writeBytes(value);
	}


}
