// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.v2.authentication;

import com.dalverix.api.v2.client.ApiFactory;
import com.dalverix.api.v2.client.ClientFactory;

public class AuthenticationApiFactory extends ApiFactory<AuthenticationApi>
{
    public AuthenticationApiFactory(final ClientFactory clientFactory)
    {
        super(clientFactory, AuthenticationApi.class);
    }
}
