/*
 * Common contract for secure endpoints: whether to send crypto tokens, and which crypto properties
 * to use.
 */
package com.quavivex.cafe.dds.security;

import java.util.Collection;

import org.omg.dds.security.Property;

public interface SecureEntity {

	boolean shouldSendCryptoTokens();

	Collection<Property> getCryptoProperties();

}
