/*
 * Starts and stops the embedded HTTP or HTTPS server that hosts the Jersey resources. start builds
 * a resource configuration with the auth filter, Freemarker views, the handler package and the
 * Spring bridge. It prepares an SSL context when the protocol is https and keeps the running
 * server for stop to close. Host, port and protocol come from properties, and keystore settings
 * from the http.ssl configuration section. check only publishes a health event naming this class.
 */
package com.dalverix.repoconnector.services.http;

import com.dalverix.repoconnector.services.AbstractService;
import com.dalverix.repoconnector.services.ServiceException;
import com.dalverix.repoconnector.services.event.HealthEvent;
import com.typesafe.config.Config;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.mvc.freemarker.FreemarkerMvcFeature;
import org.glassfish.jersey.server.spring.SpringComponentProvider;
import org.glassfish.jersey.simple.SimpleContainerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Service;

/**
 * HTTP listener service for input request handling implementation based on Jersey
 */
@Service
public class HTTPSJerseyListener extends AbstractService implements HTTPListener {
    private static Logger logger = LoggerFactory.getLogger(HTTPSJerseyListener.class);
    /**
     * Keys read inside the http.ssl configuration section.
     */
    private static final String HTTPS_PROTOCOL = "protocol";
    private static final String HTTPS_KEY_PASS = "keyPass";
    private static final String HTTPS_KEYSTORE_PASS = "keystorePass";
    private static final String HTTPS_KEYSTORE_FILE = "keystoreFile";
    private static final String HTTPS_KEYSTORE_TYPE = "keystoreType";
    /**
     * Only this exact protocol value turns TLS on; any other value, such as "http", leaves the SSL
     * context null.
     */
    private static final String SSL_PROTOCOL = "https";
    /**
     * Null until start succeeds; calling stop before that fails with ServiceException.
     */
    private Closeable server = null;

    @Autowired
    private Config configuration;
    @Autowired
    private ConfigurableApplicationContext context;

    @Value("${http.host}")
    private String host;
    @Value("${http.port}")
    private Integer port;
    @Value("${http.protocol}")
    private String protocol;

    @Override
    public void start() throws ServiceException {
        try {
            URI uri = new URI(protocol, null, host, port, "/", null, null);
            final ResourceConfig config = new ResourceConfig();
            config.register(AuthFilter.class);
            config.register(FreemarkerMvcFeature.class);
            config.property("jersey.config.server.mvc.templateBasePath.freemarker", "freemarker");
            config.packages("com.dalverix.repoconnector.services.http.handlers");
            // Hands this application's Spring context to the Spring bridge registered next, under
            // the property name it reads, so resources and the filter are wired from the same
            // beans.
            config.property("contextConfig", context);
            config.register(SpringComponentProvider.class);
            // The SSL context is built first, so a bad keystore or password aborts start before
            // anything listens.
            server = createServer(uri, config, prepareContext());
            logger.info("HTTP listener is started on {}://{}:{}", protocol, host, port);
        } catch (Exception e) {
            logger.error("HTTP listener starting error {}://{}:{}", protocol, host, port);
            throw new ServiceException(e);
        }
    }

    @Override
    public void stop() throws ServiceException {
        try {
            server.close();
            logger.info("HTTP listener is stopped on {}://{}:{}", protocol, host, port);
        } catch (Exception e) {
            logger.error("HTTP listener stopping error {}://{}:{}", protocol, host, port);
            throw new ServiceException(e);
        }
    }

    @Override
    public void check() {
        fireEvent(new HealthEvent(this, getClass().getSimpleName()));
    }

    protected Closeable createServer(final URI uri, final ResourceConfig config, final SSLContext sslContext) {
        // A null SSL context gives a plain HTTP server.
        return SimpleContainerFactory.create(uri, sslContext, config);
    }

    private SSLContext prepareContext() throws Exception {
        SSLContext sslContext = null;
        if (SSL_PROTOCOL.equals(protocol)) {
            Config httpConfig = configuration.getConfig("http.ssl");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            KeyStore ks = KeyStore.getInstance(httpConfig.getString(HTTPS_KEYSTORE_TYPE));
            // The keystore path is tried first inside the configuration directory and, if no file
            // is there, as given. For example, "keys.jks" means <configDir>/keys.jks, then
            // keys.jks relative to the working directory.
            File keystoreFile = new File(getConfigurationDirectory(), httpConfig.getString(HTTPS_KEYSTORE_FILE));
            if (!keystoreFile.exists()) {
                keystoreFile = new File(httpConfig.getString(HTTPS_KEYSTORE_FILE));
            }
            FileInputStream fin = new FileInputStream(keystoreFile);
            ks.load(fin, httpConfig.getString(HTTPS_KEYSTORE_PASS).toCharArray());
            // keystorePass opens the store while keyPass unlocks the private keys in it; the two
            // may differ.
            kmf.init(ks, httpConfig.getString(HTTPS_KEY_PASS).toCharArray());
            sslContext = SSLContext.getInstance(httpConfig.getString(HTTPS_PROTOCOL));
            // Null trust managers and random source let the SSL provider use its defaults; only
            // the server's own keys are configured.
            sslContext.init(kmf.getKeyManagers(), null, null);
        }

        return sslContext;
    }

}
