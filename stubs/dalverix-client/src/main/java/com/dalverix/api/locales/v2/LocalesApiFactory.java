// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.locales.v2;

import com.dalverix.api.v2.client.ApiFactory;
import com.dalverix.api.v2.client.ClientFactory;

public class LocalesApiFactory extends ApiFactory<LocalesApi>
{
    public LocalesApiFactory(final ClientFactory clientFactory)
    {
        super(clientFactory, LocalesApi.class);
    }
}
