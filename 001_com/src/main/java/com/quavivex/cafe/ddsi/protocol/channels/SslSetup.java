/*
 * Builds one SSLContext from configuration and creates per-connection engines from it. The
 * constructor runs in a fixed order: check the protocol name, create the context, load the
 * keystore into a key manager factory, pick the trust store, set up the trust manager factory with
 * or without CRL checking, then initialise the context. Any failure reaches the caller as
 * DDSIException.
 */
package com.quavivex.cafe.ddsi.protocol.channels;

import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.KeyStoreLoader;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CRL;
import java.security.cert.CertPathParameters;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.util.Collection;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;

/**
 * Builds an SSL context from the configuration and creates SSL engines from it.
 */
public final class SslSetup {
    private static final Logger LOG = Loggers.netLogger;

    private SSLContext sslContext;

    public SslSetup(DDSIConfiguration cfg) throws DDSIException {
        try {
            // Get the protocol to use (e.g. TLS, TLSv1)
            if (cfg.TCP_SSL_ALGORITHM.value == null || cfg.TCP_SSL_ALGORITHM.value.length() == 0) {
                throw new DDSIException("Cannot initialize SSL: protocol is not specified. Please specify is using "
                        + cfg.TCP_SSL_ALGORITHM.key
                        + " config property.");
            }
            LOG.debug("Get SSLContext for protocol {}", cfg.TCP_SSL_ALGORITHM.value);
            this.sslContext = SSLContext.getInstance(cfg.TCP_SSL_ALGORITHM.value);

            // Init the KeyManagerFactory from a Java KeyStore
            KeyStore ks = KeyStoreLoader.loadKeyStore(cfg);
            LOG.debug("Init KeyManagerFactory for algorithm {}", cfg.TCP_SSL_KEY_MANAGER_ALGORITHM.value);
            KeyManagerFactory kf = KeyManagerFactory.getInstance(cfg.TCP_SSL_KEY_MANAGER_ALGORITHM.value);
            kf.init(ks, cfg.TCP_SSL_KEYSTORE_PASSWORD.value);

            // Init the TrustManagerFactory from a TrustStore or KeyStore
            KeyStore trustStore = null;
            // With no trust store file configured, the keystore doubles as the trust store, so
            // peers are trusted by the certificates held in the local keystore.
            if (cfg.TCP_SSL_TRUSTSTORE_FILE.value != null
                    && ! cfg.TCP_SSL_TRUSTSTORE_FILE.value.isEmpty()) {
                trustStore = KeyStoreLoader.loadTrustStore(cfg);
            }else{
                trustStore = ks;
            }

            LOG.debug("Init TrustManagerFactory for algorithm {}", cfg.TCP_SSL_TRUST_MANAGER_ALGORITHM.value);
            TrustManagerFactory tf = TrustManagerFactory.getInstance(cfg.TCP_SSL_TRUST_MANAGER_ALGORITHM.value);
            // A null CRL setting means plain trust store validation; any other value goes through
            // createCrlParameters, which rejects algorithms other than PKIX.
            if (cfg.TCP_SSL_CRL_FILE.value == null) {
                tf.init(trustStore);
            } else {
                CertPathParameters tmParams = createCrlParameters(trustStore, cfg);
                tf.init(new CertPathTrustManagerParameters(tmParams));
            }

            // Init the SSL context
            this.sslContext.init(kf.getKeyManagers(), tf.getTrustManagers(), null);

        } catch (DDSIException e) {
            throw e;
        } catch (Throwable t) {
            throw new DDSIException("Error initializing SSL Context", t);
        }
    }

    public final SSLEngine createSSLEngine(boolean server) {
        SSLEngine engine = this.sslContext.createSSLEngine();
        // Server engines require a client certificate, so a handshake with a client that presents
        // none fails; client engines keep their default authentication settings.
        if (server) {
            engine.setUseClientMode(false);
            engine.setNeedClientAuth(true);
            LOG.debug("Create new SSLEngine (server-side): {}", engine);
        } else {
            engine.setUseClientMode(true);
            LOG.debug("Create new SSLEngine (client-side): {}", engine);
        }
        return engine;
    }

    private static CertPathParameters createCrlParameters(KeyStore store, DDSIConfiguration cfg) throws DDSIException {
        // Only PKIX is supported right now
        if ("PKIX".equalsIgnoreCase(cfg.TCP_SSL_TRUST_MANAGER_ALGORITHM.value) ) {
            try {
                // The empty selector puts no constraint on the target certificate. Trust anchors
                // come from the store's trusted certificate entries, and a store with none makes
                // this constructor throw, which is reported through the GeneralSecurityException
                // branch.
                PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(store, new X509CertSelector());
                Collection<? extends CRL> crls = loadCrls(cfg.TCP_SSL_CRL_FILE.value);
                pkixParams.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(crls)));
                // With revocation enabled, a certificate listed in a loaded CRL fails path
                // validation; the path length limit comes from configuration.
                pkixParams.setRevocationEnabled(true);
                pkixParams.setMaxPathLength(cfg.TCP_SSL_PKIX_MAX_CERT_PATH_LENGTH.value);
                return pkixParams;
            } catch (IOException e) {
                throw new DDSIException("Failed to load CRL " + cfg.TCP_SSL_CRL_FILE.value + ": " + e.getMessage(), e);
            } catch (GeneralSecurityException e) {
                throw new DDSIException("Error loading CRL " + cfg.TCP_SSL_KEYSTORE_FILE.value + ": " + e.getMessage(),
                        e);
            }
        }
        throw new DDSIException("CRL file is not supported for TrustStore using "
                + cfg.TCP_SSL_TRUST_MANAGER_ALGORITHM.value + " as algorithm");
    }

    private static Collection<? extends CRL> loadCrls(String crlFile) throws IOException, GeneralSecurityException {
        Collection<? extends CRL> crls = null;
        InputStream in = null;
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            LOG.debug("Load CRL {}", crlFile);
            in = SystemUtils.Instance().openInputStream(crlFile);
            crls = factory.generateCRLs(in);
            // An empty CRL file is not treated as an error here: the empty collection is returned
            // with only a warning.
            if (crls.size() > 0) {
                LOG.debug("CRL {} loaded, it contains {} list", crlFile, crls.size());
                for (CRL crl : crls) {
                    LOG.trace("loaded CRL: {}", crl);
                }
            } else {
                LOG.warn("CRL File {} is empty", crlFile);
            }
        } finally {
            // The stream is closed whether parsing succeeds or throws; a failure while closing is
            // ignored so it cannot replace the result or the original exception.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) { }
            }
        }
        return crls;
    }

}
