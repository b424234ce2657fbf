// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.v2.client.auth;

import java.util.Objects;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;

/** Adds "Authorization: Bearer &lt;access token&gt;" to every request. */
public class BearerAuthSecretFilter implements ClientRequestFilter
{
    private final Authenticator authenticator;

    public BearerAuthSecretFilter(final Authenticator authenticator)
    {
        this.authenticator = Objects.requireNonNull(authenticator, "authenticator");
    }

    @Override
    public void filter(final ClientRequestContext requestContext)
    {
        requestContext.getHeaders().putSingle(HttpHeaders.AUTHORIZATION, "Bearer " + authenticator.getAccessToken());
    }

    public Authenticator getAuthenticator()
    {
        return authenticator;
    }
}
