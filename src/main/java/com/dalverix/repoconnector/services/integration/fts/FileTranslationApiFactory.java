/*
 * Binds the generic ApiFactory to the FileTranslationApi interface, so clients for it are created
 * through the given ClientFactory.
 */
package com.dalverix.repoconnector.services.integration.fts;

import com.dalverix.api.v2.client.ApiFactory;
import com.dalverix.api.v2.client.ClientFactory;

/**
 * Builds FileTranslationApi clients, like the client library's own API factories.
 */
public class FileTranslationApiFactory extends ApiFactory<FileTranslationApi>
{
    public FileTranslationApiFactory(final ClientFactory clientFactory)
    {
        super(clientFactory, FileTranslationApi.class);
    }
}
