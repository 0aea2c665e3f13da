/*
 * Loads the SSL key store and trust store named in a DDSIConfiguration, taking the file path,
 * store type and password from its TCP_SSL_* entries. Each loader opens the file through
 * SystemUtils, builds a KeyStore of the configured type and loads it with the password. Open and
 * load failures are wrapped in DDSIException with the file path in the message. The stream is
 * closed in a finally block whatever the outcome.
 */
package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.DDSIException;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Enumeration;

import org.slf4j.Logger;

public final class KeyStoreLoader {

	/** The LOG for this class. */
	private static final Logger LOG = Loggers.LOGGER_NETWORK;

	// / Methods for loading the KeyStore and TrustStore

	public static KeyStore loadKeyStore(final DDSIConfiguration config) throws DDSIException {
		InputStream in = null;

		// A null or empty key store path fails before any file access; loadTrustStore has no such
		// check.
		if ((config.TCP_SSL_KEYSTORE_FILE.value == null) || (config.TCP_SSL_KEYSTORE_FILE.value.length() == 0)) {
			throw new DDSIException("Cannot initialize SSL: KeyStore file is not specified. Please specify is using "
					+ config.TCP_SSL_KEYSTORE_FILE.key + " config property.");
		}

		KeyStore store = null;
		LOG.debug("Load KeyStore {} (type: {})", config.TCP_SSL_KEYSTORE_FILE.value, config.TCP_SSL_KEYSTORE_TYPE.value);
		try {
			in = SystemUtils.Instance().openInputStream(config.TCP_SSL_KEYSTORE_FILE.value);
			// openInputStream can return null when the file is not found, so that case gets its
			// own error instead of failing later inside load.
			if (in == null) {
				throw new DDSIException("Cannot find KeyStore file: " + config.TCP_SSL_KEYSTORE_FILE.value);
			}
			store = KeyStore.getInstance(config.TCP_SSL_KEYSTORE_TYPE.value);
			store.load(in, config.TCP_SSL_KEYSTORE_PASSWORD.value);
			String privkeyAlias = null;
			// The store may hold any number of certificate entries but at most one key entry. With
			// zero key entries the store is still returned. A second key entry fails at once, and
			// the message names both aliases.
			for (Enumeration<String> i = store.aliases(); i.hasMoreElements(); ) {
				String alias = i.nextElement();
				if (store.isKeyEntry(alias)) {
					if (privkeyAlias == null) {
						privkeyAlias = alias;
					} else {
						throw new DDSIException("Failed to load KeyStore "
								+ config.TCP_SSL_KEYSTORE_FILE.value
								+ ": the keystore contains at least 2 privateKey/secretKey entries ("
								+ privkeyAlias
								+ " and "
								+ alias
								+ ")");
					}
				}
			}
		} catch (IOException e) {
			throw new DDSIException("Failed to load KeyStore " + config.TCP_SSL_KEYSTORE_FILE.value + ": " + e.getMessage(), e);
		} catch (GeneralSecurityException e) {
			throw new DDSIException("Error loading KeyStore " + config.TCP_SSL_KEYSTORE_FILE.value + ": " + e.getMessage(), e);
		} finally {
			// Closing is done on both the success and the failure path. A failed close is only
			// logged, so it neither replaces the exception already being thrown nor discards a
			// loaded store.
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				LOG.warn("Failed to close KeyStore file {}", config.TCP_SSL_KEYSTORE_FILE.value);
			}
		}

		return store;
	}

	/**
	 * Works like loadKeyStore but does not limit how many key entries the store holds.
	 */
	public static KeyStore loadTrustStore(final DDSIConfiguration config) throws DDSIException {
		InputStream in = null;
		KeyStore store = null;

		LOG.debug("Load TrustStore {} (type: {})", config.TCP_SSL_TRUSTSTORE_FILE.value,
				config.TCP_SSL_TRUSTSTORE_TYPE.value);
		try {
			in = SystemUtils.Instance().openInputStream(config.TCP_SSL_TRUSTSTORE_FILE.value);
			if (in == null) {
				throw new DDSIException("Cannot find TrustStore file: " + config.TCP_SSL_TRUSTSTORE_FILE.value);
			}
			store = KeyStore.getInstance(config.TCP_SSL_TRUSTSTORE_TYPE.value);
			store.load(in, config.TCP_SSL_TRUSTSTORE_PASSWORD.value);
		} catch (IOException e) {
			throw new DDSIException("Failed to load TrustStore " + config.TCP_SSL_TRUSTSTORE_FILE.value + ": " + e.getMessage(), e);
		} catch (GeneralSecurityException e) {
			throw new DDSIException("Error loading TrustStore " + config.TCP_SSL_TRUSTSTORE_FILE.value + ": " + e.getMessage(), e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				LOG.warn("Failed to close TrustStore file {}", config.TCP_SSL_TRUSTSTORE_FILE.value);
			}
		}

		return store;
	}
}
