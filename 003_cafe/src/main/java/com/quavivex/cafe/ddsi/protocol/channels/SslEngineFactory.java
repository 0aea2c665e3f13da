/*
 * Builds one SSLContext from the TCP SSL configuration values when constructed, then hands out
 * SSLEngines from it. The constructor checks the protocol and keystore file name, loads the
 * keystore through ResourceLoader and builds key managers from it. It adds trust managers only
 * when a truststore file is configured. Any failure other than its own DDSIException comes out
 * wrapped in one. createEngine relies on that finished context and may be called any number of
 * times.
 */
package com.quavivex.cafe.ddsi.protocol.channels;

import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.LoggerHolder;
import com.quavivex.cafe.ddsi.utils.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;

public final class SslEngineFactory {
	private static final Logger LOG = LoggerHolder.PROTOCOL_LOG;
	
	/**
	 * Set once by the constructor and shared by every engine that createEngine makes.
	 */
	private SSLContext sslContext;

	public SslEngineFactory (DDSIConfiguration conf)
			throws DDSIException {
		InputStream inKeystore = null;
		InputStream inTrustStore = null;
		
		try {
			// Init protocol
			if (conf.TCP_SSL_ALGORITHM.value == null || 
					conf.TCP_SSL_ALGORITHM.value.length() == 0) {
				throw new DDSIException ("Cannot initialize SSL: protocol is not specified. " +
						"Please specify is using " + conf.TCP_SSL_ALGORITHM .key+ " config property.");
			}
			
			LOG.debug("Get SSLContext for protocol {}", conf.TCP_SSL_ALGORITHM.value);
			// Getting the context first makes an unknown protocol name fail before any keystore is
			// opened; the resulting exception is wrapped by the Throwable handler below.
			sslContext = SSLContext.getInstance(conf.TCP_SSL_ALGORITHM.value);
		
			if (conf.TCP_SSL_KEYSTORE_FILE.value == null || 
					conf.TCP_SSL_KEYSTORE_FILE.value.length() == 0) {
				throw new DDSIException ("Cannot initialize SSL: KeyStore file is not specified. " +
						"Please specify is using " + conf.TCP_SSL_KEYSTORE_FILE.key + " config property.");
			}
		
			// Init KeyStore
			LOG.debug("Load KeyStore {} (type: {})", conf.TCP_SSL_KEYSTORE_FILE.value, conf.TCP_SSL_KEYSTORE_TYPE.value);
			inKeystore = ResourceLoader.getResourceAsStream(conf.TCP_SSL_KEYSTORE_FILE.value);
			
			if (inKeystore == null) {
				throw new DDSIException ("Cannot find KeyStore file: " + conf.TCP_SSL_KEYSTORE_FILE.value);
			}
			
			KeyStore keyStore = KeyStore.getInstance(conf.TCP_SSL_KEYSTORE_TYPE.value);
			// The same password unlocks the store here and its keys in keyManagerFactory.init.
			keyStore.load(inKeystore, conf.TCP_SSL_KEYSTORE_PASSWORD.value);
		
			LOG.debug("Init KeyManagerFactory for algorithm {}", conf.TCP_SSL_KEY_MANAGER_ALGORITHM.value);
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(conf.TCP_SSL_KEY_MANAGER_ALGORITHM.value);
			keyManagerFactory.init(keyStore, conf.TCP_SSL_KEYSTORE_PASSWORD.value);

			// Only a null file name skips the truststore; then init gets null trust managers, so
			// the context falls back to the platform's default trust managers.
			if (conf.TCP_SSL_TRUSTSTORE_FILE.value != null) {
				// Init TrustStore
				LOG.debug("Load TrustStore {} (type: {})", conf.TCP_SSL_TRUSTSTORE_FILE.value, conf.TCP_SSL_TRUSTSTORE_TYPE.value);
				inTrustStore = ResourceLoader.getResourceAsStream(conf.TCP_SSL_TRUSTSTORE_FILE.value);
			
				if (inTrustStore == null) {
					throw new DDSIException ("Cannot find TrustStore file: " + conf.TCP_SSL_TRUSTSTORE_FILE.value);
				}

				KeyStore trustStore = KeyStore.getInstance(conf.TCP_SSL_TRUSTSTORE_TYPE.value);
				trustStore.load(inTrustStore, conf.TCP_SSL_TRUSTSTORE_PASSWORD.value);

				LOG.debug("Init TrustManagerFactory for algorithm {}", conf.TCP_SSL_TRUST_MANAGER_ALGORITHM.value);
				TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(conf.TCP_SSL_TRUST_MANAGER_ALGORITHM.value);
				trustFactory.init(trustStore);

				sslContext.init(keyManagerFactory.getKeyManagers(), trustFactory.getTrustManagers(), null);
			} else {
				sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
			}
		} catch (DDSIException e) {
			// Rethrows configuration errors unchanged so their specific message is not hidden
			// under the generic wrapper.
			throw e;
		} catch (Throwable e) {
			throw new DDSIException ("Error initializing SSL Context", e);
		} finally {
			// The nested finally closes the truststore stream even if closing the keystore stream
			// throws; close failures are ignored so they cannot replace an exception already in
			// flight.
			try {
				if (inKeystore != null) {
					inKeystore.close();
				}
			} catch (IOException e) {
			} finally {
				try {
					if (inTrustStore != null) {
						inTrustStore.close();
					}
				} catch (IOException e2) {
				}
			}
		}
	}
	
	/**
	 * Returns a new engine on each call: true gives server mode that requires the peer to present
	 * a certificate, false gives client mode.
	 */
	public final SSLEngine createEngine (boolean serverSide) {
		SSLEngine engine = sslContext.createSSLEngine();

		if (serverSide) {
			engine.setUseClientMode(false);
			engine.setNeedClientAuth(true);
			
			LOG.debug("Create new SSLEngine (server-side): {}", engine);
		} else {
			engine.setUseClientMode(true);
			
			LOG.debug("Create new SSLEngine (client-side): {}", engine);
		}
		
		return engine;
	}
}
