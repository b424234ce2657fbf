// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.files.v2;

import com.dalverix.api.v2.client.ApiFactory;
import com.dalverix.api.v2.client.ClientFactory;

public class FilesApiFactory extends ApiFactory<FilesApi>
{
    public FilesApiFactory(final ClientFactory clientFactory)
    {
        super(clientFactory, FilesApi.class);
    }
}
