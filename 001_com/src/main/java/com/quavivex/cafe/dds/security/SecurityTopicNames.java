package com.quavivex.cafe.dds.security;

/**
 * The Class SecurityTopicNames contain the canonical names for Topics used for 
 * the Security subsystems.
 */
public final class SecurityTopicNames {

    public static final String AUTH_NAME = "dds.sec.auth";
	
    public static final String PARTICIPANT_TOKENS_NAME = "dds.sec.participant_crypto_tokens";
	
    public static final String DATAWRITER_TOKENS_NAME = "dds.sec.datawriter_crypto_tokens";
	
    public static final String DATAREADER_TOKENS_NAME = "dds.sec.datareader_crypto_tokens";
}
