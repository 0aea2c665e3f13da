package com.quavivex.cafe.ddsi.utils;

/**
 * String names of the built-in partition and of the DCPS and CM built-in topics. The class holds
 * only constants and is never instantiated.
 */
public final class BuiltInNames {
	// ///////////////////////////////////////////////////////////////////////
	// Class attributes
	// ///////////////////////////////////////////////////////////////////////

	/** The built in partition name. */
	public static final String BUILT_IN_PARTITION = "__BUILT-IN PARTITION__";

	/** The DCPS participant built in name. */
	public static final String DCPS_PARTICIPANT = "DCPSParticipant";

	/** The DCPS publication built in name. */
	public static final String DCPS_PUBLICATION = "DCPSPublication";

	/** The DCPS subscription built in name. */
	public static final String DCPS_SUBSCRIPTION = "DCPSSubscription";

	/** The DCPS topic built in name. */
	public static final String DCPS_TOPIC = "DCPSTopic";

	/** The CM participant built in name. */
	public static final String CM_PARTICIPANT = "CMParticipant";

	/** The CM publisher built in name. */
	public static final String CM_PUBLISHER = "CMPublisher";

	/** The CM subscriber built in name. */
	public static final String CM_SUBSCRIBER = "CMSubscriber";

	/** The CM data writer built in name. */
	public static final String CM_DATA_WRITER = "CMDataWriter";

	/** The CM data reader built in name. */
	public static final String CM_DATA_READER = "CMDataReader";

	/** The CM topic built in name. */
	public static final String CM_TOPIC = "CMTopic";

/**
 * This class cannot be instantiated outside this class.
 */
private BuiltInNames() {
	super();
}
}
