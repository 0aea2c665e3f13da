/*
 * Builds one SSLContext from configuration and hands out SSLEngine instances that all share it.
 * The constructor checks the protocol, loads a keystore that may hold at most one key entry, and
 * uses a separate truststore if one is configured or the keystore otherwise. It then initializes
 * the trust managers either directly or, when a CRL file is set, through PKIX parameters with
 * revocation checking. Every failure during setup is reported as a DDSIException, so building the
 * factory either fully succeeds or throws.
 */
package com.quavivex.cafe.ddsi.protocol.channels;

import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CRL;
import java.security.cert.CertPathParameters;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;

/**
 * A factory to create SSLEngine instances.
 */
public class SSLEngineFactory {

	private static final Logger	LOG	= Loggers.LOGGER_NETWORK;

	/**
	 * Set once in the constructor and then only read by createSSLEngine.
	 */
	private SSLContext			sslContext;

	public SSLEngineFactory(DDSIConfiguration config) throws DDSIException {
		try {
			// A null or empty protocol fails before any store is opened.
			if (config.TCP_SSL_ALGORITHM.value == null || config.TCP_SSL_ALGORITHM.value.length() == 0) {
				throw new DDSIException("Cannot initialize SSL: protocol is not specified. Please specify is using "
						+ config.TCP_SSL_ALGORITHM.key + " config property.");
			}
			LOG.debug("Get SSLContext for protocol {}", config.TCP_SSL_ALGORITHM.value);
			sslContext = SSLContext.getInstance(config.TCP_SSL_ALGORITHM.value);

			KeyStore ks = loadKeyStore(config);

			LOG.debug("Init KeyManagerFactory for algorithm {}", config.TCP_SSL_KEY_MANAGER_ALGORITHM.value);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(config.TCP_SSL_KEY_MANAGER_ALGORITHM.value);
			// The keystore password also unlocks the private key, so the store and the key must
			// share one password.
			kmf.init(ks, config.TCP_SSL_KEYSTORE_PASSWORD.value);

			TrustManagerFactory tmf = null;
			// When no truststore file is set, the keystore also serves as the truststore and its
			// certificates are trusted.
			KeyStore ts = ((config.TCP_SSL_TRUSTSTORE_FILE.value != null) && !config.TCP_SSL_TRUSTSTORE_FILE.value
					.isEmpty()) ? loadTrustStore(config) : ks;

			LOG.debug("Init TrustManagerFactory for algorithm {}", config.TCP_SSL_TRUST_MANAGER_ALGORITHM.value);
			tmf = TrustManagerFactory.getInstance(config.TCP_SSL_TRUST_MANAGER_ALGORITHM.value);
			// Only a null CRL path skips revocation; an empty string still goes through
			// getParameters.
			if (config.TCP_SSL_CRL_FILE.value == null) {
				tmf.init(ts);
			}
			else {
				CertPathParameters params = getParameters(ts, config);
				ManagerFactoryParameters mfp = new CertPathTrustManagerParameters(params);
				tmf.init(mfp);
			}

			// A null SecureRandom lets the SSLContext use its default source of randomness.
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		}
		catch (DDSIException e) {
			throw e;
		}
		catch (Throwable e) {
			throw new DDSIException("Error initializing SSL Context", e);
		}
	}

	public SSLEngine createSSLEngine(boolean serverSide) {
		SSLEngine engine = sslContext.createSSLEngine();
		// Server-side engines require a client certificate, so every incoming TLS connection must
		// authenticate both ways.
		if (serverSide) {
			engine.setUseClientMode(false);
			engine.setNeedClientAuth(true);
			LOG.debug("Create new SSLEngine (server-side): {}", engine);
		}
		else {
			engine.setUseClientMode(true);
			LOG.debug("Create new SSLEngine (client-side): {}", engine);
		}
		return engine;
	}

	private KeyStore loadKeyStore(DDSIConfiguration config) throws DDSIException {
		InputStream ksFileIS = null;

		// A missing keystore path is rejected before any file is opened.
		if (config.TCP_SSL_KEYSTORE_FILE.value == null || config.TCP_SSL_KEYSTORE_FILE.value.length() == 0) {
			throw new DDSIException("Cannot initialize SSL: KeyStore file is not specified. Please specify is using "
					+ config.TCP_SSL_KEYSTORE_FILE.key + " config property.");
		}

		LOG.debug("Load KeyStore {} (type: {})", config.TCP_SSL_KEYSTORE_FILE.value, config.TCP_SSL_KEYSTORE_TYPE.value);
		try {
			ksFileIS = SystemUtils.Instance().openInputStream(config.TCP_SSL_KEYSTORE_FILE.value);
			// A null stream means the file could not be found. That DDSIException passes straight
			// out, because only IOException and GeneralSecurityException are caught below.
			if (ksFileIS == null) {
				throw new DDSIException("Cannot find KeyStore file: " + config.TCP_SSL_KEYSTORE_FILE.value);
			}

			KeyStore ks = KeyStore.getInstance(config.TCP_SSL_KEYSTORE_TYPE.value);
			ks.load(ksFileIS, config.TCP_SSL_KEYSTORE_PASSWORD.value);

			String privateKeyAlias = null;
			Enumeration<String> e = ks.aliases();
			// Counts the private or secret key entries. Zero passes this check, while a second
			// entry throws and names both aliases. Trusted-certificate entries are ignored.
			while (e.hasMoreElements()) {
				String alias = e.nextElement();
				if (ks.isKeyEntry(alias)) {
					// privateKeyEntry
					if (privateKeyAlias == null) {
						privateKeyAlias = alias;
					}
					else {
						throw new DDSIException("Failed to load KeyStore " + config.TCP_SSL_KEYSTORE_FILE.value
								+ ": the keystore contains at least 2 privateKey/secretKey entries (" + privateKeyAlias
								+ " and " + alias + ")");
					}
				}
			}
			return ks;
		}
		catch (IOException e) {
			throw new DDSIException("Failed to load KeyStore " + config.TCP_SSL_KEYSTORE_FILE.value + ": "
					+ e.getMessage(), e);
		}
		catch (GeneralSecurityException e) {
			throw new DDSIException("Error loading KeyStore " + config.TCP_SSL_KEYSTORE_FILE.value + ": "
					+ e.getMessage(), e);
		}
		finally {
			// Closes the stream on every path and ignores close errors, so an earlier exception is
			// not masked.
			try {
				if (ksFileIS != null) {
					ksFileIS.close();
				}
			}
			catch (IOException e) {
			}
		}
	}
	
	/**
	 * Called only when a truststore file is set. Unlike the keystore, it has no limit on the
	 * number of key entries.
	 */
	private KeyStore loadTrustStore(DDSIConfiguration config) throws DDSIException {
		InputStream tsFileIS = null;

		LOG.debug("Load TrustStore {} (type: {})", config.TCP_SSL_TRUSTSTORE_FILE.value, config.TCP_SSL_TRUSTSTORE_TYPE.value);
		try {
			tsFileIS = SystemUtils.Instance().openInputStream(config.TCP_SSL_TRUSTSTORE_FILE.value);
			if (tsFileIS == null) {
				throw new DDSIException("Cannot find TrustStore file: " + config.TCP_SSL_TRUSTSTORE_FILE.value);
			}
				
			KeyStore ts = KeyStore.getInstance(config.TCP_SSL_TRUSTSTORE_TYPE.value);
			ts.load(tsFileIS, config.TCP_SSL_TRUSTSTORE_PASSWORD.value);
			return ts;
		}
		catch (IOException e) {
			throw new DDSIException("Failed to load TrustStore " + config.TCP_SSL_TRUSTSTORE_FILE.value + ": "
					+ e.getMessage(), e);
		}
		catch (GeneralSecurityException e) {
			throw new DDSIException("Error loading TrustStore " + config.TCP_SSL_TRUSTSTORE_FILE.value + ": "
					+ e.getMessage(), e);
		}
		finally {
			try {
				if (tsFileIS != null) {
					tsFileIS.close();
				}
			}
			catch (IOException e) {
			}
		}
	}
	
	private CertPathParameters getParameters(KeyStore trustStore, DDSIConfiguration config) throws DDSIException {
		CertPathParameters params = null;
		// Only the PKIX trust algorithm can use CRLs; any other algorithm reaches the final throw.
		if ("PKIX".equalsIgnoreCase(config.TCP_SSL_TRUST_MANAGER_ALGORITHM.value)) {
			try {
				// An empty X509CertSelector places no limit on the target certificate, so path
				// building is constrained only by the trust anchors and the CRLs.
				PKIXBuilderParameters xparams = new PKIXBuilderParameters(trustStore, new X509CertSelector());
				Collection<? extends CRL> crls = getCRLs(config.TCP_SSL_CRL_FILE.value);
				CertStoreParameters csp = new CollectionCertStoreParameters(crls);
				CertStore store = CertStore.getInstance("Collection", csp);
				xparams.addCertStore(store);
				// Revocation checking relies on the collection store built from the CRL file.
				xparams.setRevocationEnabled(true);
				// The maximum certificate path length is taken straight from configuration.
				xparams.setMaxPathLength(config.TCP_SSL_PKIX_MAX_CERT_PATH_LENGTH.value);
				params = xparams;
				return params;			
			}	catch (IOException e) {
				throw new DDSIException("Failed to load CRL " + config.TCP_SSL_CRL_FILE.value + ": "
						+ e.getMessage(), e);
			}	catch (GeneralSecurityException e) {
				throw new DDSIException("Error loading CRL " + config.TCP_SSL_CRL_FILE.value + ": "
						+ e.getMessage(), e);
			}
		}
		throw new DDSIException("CRL file is not supported for TrustStore using "
				+ config.TCP_SSL_TRUST_MANAGER_ALGORITHM.value + " as algorithm");
	}
	
	private Collection<? extends CRL> getCRLs(String crlFile) throws IOException, GeneralSecurityException {
		InputStream is = null;
		Collection<? extends CRL> crls = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			LOG.debug("Load CRL {}",crlFile);
			is = SystemUtils.Instance().openInputStream(crlFile);
			// Parses every CRL in the file. An empty result is only logged as a warning, so
			// revocation stays enabled with no lists to check against.
			crls = cf.generateCRLs(is);
			if (crls.size() > 0) {
				LOG.debug("CRL {} loaded, it contains {} list",crlFile,crls.size());
				Iterator<? extends CRL> i = crls.iterator();
				while (i.hasNext()) {
					// The cast holds because the factory is for X.509, so each CRL it returns is
					// an X509CRL.
					X509CRL crl = (X509CRL) i.next();
					LOG.trace("loaded CRL: {}", crl);
				}
			}
			else {
				LOG.warn("CRL File {} is empty", crlFile);
			}

		} finally {
			// The stream is closed even when parsing throws, and close failures are ignored so
			// they do not replace the original exception.
			if (is != null) {
				try {
					is.close();
				}catch (Exception e) {
					// Nothing to do
				}
			}
		}
		return crls;
	}
}
