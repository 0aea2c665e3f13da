/*
 * Holds the message class names for the DDS security authentication and crypto-token messages. The
 * reader and writer crypto classes set the datareader and datawriter names as messageClassId when
 * they send tokens.
 */
package com.quavivex.cafe.dds.security;

public final class SecurityConstants {

   public static final String AUTH_TOKENS_NAME =
         "dds.sec.auth";

   public static final String PARTICIPANT_TOKENS_NAME =
         "dds.sec.participant_crypto_tokens";

   public static final String DATAWRITER_TOKENS_NAME =
         "dds.sec.datawriter_crypto_tokens";

   public static final String DATAREADER_TOKENS_NAME =
         "dds.sec.datareader_crypto_tokens";
}
