/*
 * Base for repository connectors: holds the key, credentials and protocol given at construction,
 * resolves the clone directory after injection, and brackets the connector's life with the
 * protocol's open and close hooks, which receive the same key and data. Subclasses reach shared
 * state through the protected getters. They report failures through rethrowException or
 * handleException, which log and publish a RepositoryHealthEvent.
 */
package com.dalverix.repoconnector.services.vcs;

import com.dalverix.repoconnector.model.AuthenticationData;
import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.services.AbstractService;
import com.dalverix.repoconnector.services.ServiceException;
import com.dalverix.repoconnector.services.event.RepositoryHealthEvent;

import jakarta.annotation.PostConstruct;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public abstract class AbstractRepositoryConnector extends AbstractService implements RepositoryConnector {

    private final static Logger logger = LoggerFactory.getLogger(AbstractRepositoryConnector.class);
    private static final String CLONE_DIRECTORY = "repository-data";
    private RepositoryKey key;
    private AuthenticationData data;
    private AbstractRepositoryProtocol protocol;
    @Value("${clone_directory}")
    private String cloneDirectory;

    public AbstractRepositoryConnector(RepositoryKey key, AuthenticationData data, AbstractRepositoryProtocol protocol) {

        this.key = key;
        this.data = data;
        this.protocol = protocol;
    }

    @PostConstruct
    public void init() {

        // Runs after @Value injection; a blank clone_directory falls back to the configuration
        // directory plus repository-data.
        if (StringUtils.isBlank(cloneDirectory)) {
            cloneDirectory = FilenameUtils.concat(getConfigurationDirectory(), CLONE_DIRECTORY);
        }
        protocol.onOpenConnector(key, data);
        logger.debug("RepositoryConnector type {} auth {} is initialized", this.getClass().getSimpleName(), data.getAuthenticationType());
    }

    @Override
    public void close() {

        protocol.onCloseConnector(key, data);
        logger.debug("Repository is closed");
    }

    protected RepositoryKey getKey() {

        return key;
    }

    protected AuthenticationData getData() {

        return data;
    }

    /**
     * Unchecked cast: the caller's target type is not verified, so asking for the wrong protocol
     * subclass fails with ClassCastException at the caller's assignment.
     */
    protected <T extends AbstractRepositoryProtocol> T getProtocol() {
        return (T) protocol;
    }

    protected String getCloneDirectory() {
        return cloneDirectory;
    }


    @Override
    public String localPath() {
        // Each key, branch included, maps to its own subdirectory of the clone directory.
        return FilenameUtils.concat(getCloneDirectory(), AbstractRepositoryProtocol.toIdentifierString(getKey()));
    }

    protected String getRepositoryUrl() {

        return protocol.getRepositoryUrl(key, data);
    }

    /*
     * logs the error and fires a health event, then rethrows it as a ServiceException
     */
    protected void rethrowException(Exception e) throws ServiceException {

        handleException(e);
        // A ServiceException passes through as is, so it is not wrapped twice; anything else is
        // wrapped with the original as cause.
        if (e instanceof ServiceException) {
            throw (ServiceException) e;
        } else {
            throw new ServiceException(e);
        }
    }

    protected void handleException(Exception e) {
        logger.error("Repository error", e);
        fireEvent(new RepositoryHealthEvent(this, key, e.getMessage()));
    }
}
