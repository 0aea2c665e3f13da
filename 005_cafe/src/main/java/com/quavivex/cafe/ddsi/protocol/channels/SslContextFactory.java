/*
 * Builds one JDK SSLContext from the configuration and hands out SSLEngines from it for Netty
 * channels. The constructor first checks the protocol and loads the KeyStore through loadKeyStore.
 * It then picks the TrustStore: a separate file via loadTrustStore, or the KeyStore itself when no
 * file is named. The trust managers are initialised plainly, or, when a CRL file is configured,
 * with PKIX parameters from buildCrlParameters and loadCrls. The context is kept in a field and
 * shared by every engine createEngine returns, so the constructor must succeed before any engine
 * exists.
 */
package com.quavivex.cafe.ddsi.protocol.channels;

import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.PlatformSupport;
import com.quavivex.cafe.ddsi.utils.Loggers;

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
 * JDK <code>SSLContext</code> factory for Netty: builds the SSL context from the
 * configured KeyStore, TrustStore and optional CRL file, and creates SSL engines.
 */
public final class SslContextFactory {
	
	private static final Logger LOG = Loggers.netLogger;
	/**
	 * Set once in the constructor; every engine from createEngine is created from this context and
	 * so shares its key and trust managers.
	 */
	private SSLContext sslContext;

	public SslContextFactory(DDSIConfiguration conf) throws DDSIException {
		try {
			// A missing or empty protocol is rejected before any KeyStore is touched; this
			// DDSIException passes through the catch below unwrapped.
			if ( (conf.TCP_SSL_ALGORITHM.value == null ) || (conf.TCP_SSL_ALGORITHM.value.length() == 0) ) {
				throw new DDSIException("Cannot initialize SSL: protocol is not specified."
						+ " Please specify is using " + conf.TCP_SSL_ALGORITHM.key + " config property.");
			}

			LOG.debug("Get SSLContext for protocol {}", conf.TCP_SSL_ALGORITHM.value);
			sslContext = SSLContext.getInstance(conf.TCP_SSL_ALGORITHM.value);
			KeyStore keyStore=loadKeyStore(conf);
			
			LOG.debug("Init KeyManagerFactory for algorithm {}", conf.TCP_SSL_KEY_MANAGER_ALGORITHM.value);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(conf.TCP_SSL_KEY_MANAGER_ALGORITHM.value);
			// The KeyStore password is also used to recover the private keys, so keys protected by
			// a different password make this init fail.
			kmf.init(keyStore, conf.TCP_SSL_KEYSTORE_PASSWORD.value);
			
			// With no TrustStore file (null or empty), the KeyStore also serves as TrustStore, so
			// its trusted certificate entries become the trust anchors.
			KeyStore trustStore=conf.TCP_SSL_TRUSTSTORE_FILE.value==null || conf.TCP_SSL_TRUSTSTORE_FILE.value.isEmpty() ? keyStore : loadTrustStore(conf);
			
			LOG.debug("Init TrustManagerFactory for algorithm {}", conf.TCP_SSL_TRUST_MANAGER_ALGORITHM.value);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(conf.TCP_SSL_TRUST_MANAGER_ALGORITHM.value);						
			// Only a null CRL file skips revocation checking; any other value, an empty string
			// included, takes the CertPath route and needs the PKIX trust manager algorithm.
			if(conf.TCP_SSL_CRL_FILE.value==null){
				tmf.init(trustStore);
			}else{
				CertPathParameters pars=buildCrlParameters(trustStore, conf);
				ManagerFactoryParameters spec =new CertPathTrustManagerParameters(pars);
				tmf.init(spec);
			}
			// A null SecureRandom lets the JDK use its default source of randomness.
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		} catch (DDSIException ddsie){
			throw ddsie;
		} catch (Throwable t) {
			throw new DDSIException("Error initializing SSL Context", t);
		}
	}

	/**
	 * Creates a new SSLEngine. On server-side, created engines need client-auth
	 * flag to be set.
	 * 
	 * @param server
	 *            is sever-side flag.
	 * @return an SSLEngine.
	 */
	public final SSLEngine createEngine(boolean server) {
		// Each call yields a new engine built from the shared context.
		final SSLEngine engine = sslContext.createSSLEngine();
		if (server) {
			engine.setUseClientMode(false);
			// Server engines require a client certificate, so both sides authenticate; a client
			// whose certificate the trust managers reject fails the handshake.
			engine.setNeedClientAuth(true);
			LOG.debug("Create new SSLEngine (server-side): {}", engine);
		} else {
			engine.setUseClientMode(true);
			LOG.debug("Create new SSLEngine (client-side): {}", engine);
		}
		return engine;
	}

	/**
	 * Loads the configured KeyStore with its type and password and rejects files holding more than
	 * one key entry. Unlike loadTrustStore it checks for a missing name itself, because the
	 * constructor always needs a KeyStore.
	 */
	private static KeyStore loadKeyStore(DDSIConfiguration conf) throws DDSIException {
		InputStream is = null;
		KeyStore ks = null;

		if ((conf.TCP_SSL_KEYSTORE_FILE.value == null ) || (conf.TCP_SSL_KEYSTORE_FILE.value.length() == 0) ) {
			throw new DDSIException("Cannot initialize SSL: KeyStore file is not specified."
					+ " Please specify is using " + conf.TCP_SSL_KEYSTORE_FILE.key + " config property.");
		}
		LOG.debug("Load KeyStore {} (type: {})", conf.TCP_SSL_KEYSTORE_FILE.value,
				conf.TCP_SSL_KEYSTORE_TYPE.value);
		try {
			is = PlatformSupport.getInstance().openResource(conf.TCP_SSL_KEYSTORE_FILE.value);
			// A null stream from openResource is treated as a missing file.
			if (is == null) {
				throw new DDSIException("Cannot find KeyStore file: " + conf.TCP_SSL_KEYSTORE_FILE.value);
			}

			ks = KeyStore.getInstance(conf.TCP_SSL_KEYSTORE_TYPE.value);
			ks.load(is, conf.TCP_SSL_KEYSTORE_PASSWORD.value);

			// check multiple private key entries
			String first = null;
			// isKeyEntry is true for both private-key and secret-key entries, so a second one of
			// either kind aborts the load, while zero key entries are accepted. Example: aliases a
			// (key), b (certificate), c (key) fail, and the message names a and c.
			Enumeration<String> aliases = ks.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (ks.isKeyEntry(alias)) {
					if (first == null) {
						first = alias;
					} else {
						throw new DDSIException(
								"Failed to load KeyStore "
										+ conf.TCP_SSL_KEYSTORE_FILE.value
										+ ": the keystore contains at least 2 privateKey/secretKey entries (" + first
										+ " and " + alias + ")");
					}
				}
			}
		} catch (java.io.IOException ioe) {
			throw new DDSIException("Failed to load KeyStore " + conf.TCP_SSL_KEYSTORE_FILE.value + ": "
					+ ioe.getMessage(), ioe);
		} catch (GeneralSecurityException gse) {

			throw new DDSIException("Error loading KeyStore " + conf.TCP_SSL_KEYSTORE_FILE.value + ": "
					+ gse.getMessage(), gse);
		} finally {
			// Errors on close are ignored so they cannot replace the result or an exception
			// already thrown.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		return ks;
	}
	/**
	 * Loads the TrustStore file with its own type and password. The constructor calls it only when
	 * a non-empty file name is set, so no name check is made here, and no limit on entry count is
	 * enforced.
	 */
	private static KeyStore loadTrustStore(DDSIConfiguration conf) throws DDSIException {
		InputStream is = null;
		KeyStore ks = null;
		LOG.debug("Load TrustStore {} (type: {})", conf.TCP_SSL_TRUSTSTORE_FILE.value,
				conf.TCP_SSL_TRUSTSTORE_TYPE.value);
		try {
			is = PlatformSupport.getInstance().openResource(conf.TCP_SSL_TRUSTSTORE_FILE.value);
			if (is == null) {
				throw new DDSIException("Cannot find TrustStore file: " + conf.TCP_SSL_TRUSTSTORE_FILE.value);
			}

			ks = KeyStore.getInstance(conf.TCP_SSL_TRUSTSTORE_TYPE.value);
			ks.load(is, conf.TCP_SSL_TRUSTSTORE_PASSWORD.value);

		} catch (java.io.IOException ioe) {
			throw new DDSIException("Failed to load TrustStore " + conf.TCP_SSL_TRUSTSTORE_FILE.value + ": "
					+ ioe.getMessage(), ioe);
		} catch (GeneralSecurityException gse) {

			throw new DDSIException("Error loading TrustStore " + conf.TCP_SSL_TRUSTSTORE_FILE.value + ": "
					+ gse.getMessage(), gse);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		return ks;
	}
	/**
	 * Build parameters to enable CRL checking.
	 * 
	 * @param trustStore
	 *            the truststore to apply from which the CA cert will be picked
	 * @param conf
	 *            the configuration, among which the CRL file
	 */
	private static CertPathParameters buildCrlParameters(final KeyStore trustStore, DDSIConfiguration conf)
			throws DDSIException {
		// CertPath parameters are built only for PKIX, matched case-insensitively; any other
		// algorithm combined with a CRL file stops initialisation.
		if ("PKIX".equalsIgnoreCase(conf.TCP_SSL_TRUST_MANAGER_ALGORITHM.value)) {
			try {
				// The trust anchors come from the trusted certificate entries of trustStore. A
				// store with none makes this constructor throw InvalidAlgorithmParameterException,
				// which is reported below as a CRL error. The empty X509CertSelector puts no
				// constraint on the target certificate.
				PKIXBuilderParameters cpp = new PKIXBuilderParameters(trustStore, new X509CertSelector());
				Collection<? extends CRL> col = loadCrls(conf.TCP_SSL_CRL_FILE.value);
				CertStoreParameters cspc = new CollectionCertStoreParameters(col);
				// The CRLs are offered through a Collection CertStore, and revocation checking is
				// switched on so certificate paths are checked against them.
				cpp.addCertStore(CertStore.getInstance("Collection", cspc));
				cpp.setRevocationEnabled(true);
				// Caps the number of intermediate certificates in a path (-1 means no limit); the
				// configured value must be non-null.
				cpp.setMaxPathLength(conf.TCP_SSL_PKIX_MAX_CERT_PATH_LENGTH.value.intValue());
				return cpp;
			} catch (java.io.IOException ioe) {
				throw new DDSIException("Failed to load CRL " + conf.TCP_SSL_CRL_FILE.value + ": "
						+ ioe.getMessage(), ioe);
			} catch (GeneralSecurityException gse) {
				throw new DDSIException("Error loading CRL " + conf.TCP_SSL_CRL_FILE.value + ": "
						+ gse.getMessage(), gse);
			}

		} else {
			throw new DDSIException("CRL file is not supported for TrustStore using "
					+ conf.TCP_SSL_TRUST_MANAGER_ALGORITHM.value + " as algorithm");
		}

	}

	/**
	 * load and decode a CRL file.
	 * 
	 * @param fileName
	 *            the CRL file name to be loaded
	 * @return the decoded CRL as Java data structure, can't be null
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	private static Collection<? extends CRL> loadCrls(final String fileName) throws IOException,
			GeneralSecurityException {
		InputStream is = null;
		Collection<? extends CRL> col = null;
		try {
			// generateCRLs decodes every CRL in the stream. A file without any yields an empty
			// collection, which is logged as a warning and still returned rather than treated as
			// an error.
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			LOG.debug("Load CRL {}", fileName);
			is = PlatformSupport.getInstance().openResource(fileName);
			col = cf.generateCRLs(is);
			if (col.size() > 0) {
				LOG.debug("CRL {} loaded, it contains {} list", fileName, col.size());
				Iterator<? extends CRL> it = col.iterator();
				while (it.hasNext()) {
					// The cast relies on the X.509 factory producing X509CRL objects and serves
					// only trace logging.
					X509CRL crl = (X509CRL) it.next();
					LOG.trace("loaded CRL: {}", crl);
				}
			} else {
				LOG.warn("CRL File {} is empty", fileName);
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		return col;
	}

}
