// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.v2.client;

import com.dalverix.api.v2.client.auth.BearerAuthSecretFilter;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.client.ClientRequestFilter;

/**
 * Builds clients of one javax.ws.rs-annotated API interface. A concrete factory only names the
 * interface:
 *
 * <pre>
 * public class SomeApiFactory extends ApiFactory&lt;SomeApi&gt; {
 *     public SomeApiFactory(ClientFactory clientFactory) { super(clientFactory, SomeApi.class); }
 * }
 * </pre>
 *
 * The built client calls the interface's paths below {@link ClientConfiguration#getBaseUrl()}, reads
 * the JSON answers (unwrapping the API's response envelope) and throws a
 * {@link com.dalverix.api.v2.client.exception.RestApiRuntimeException} (or a subclass) for every
 * answer that is not 2xx. Default methods of the interface run as written; a no-argument close()
 * (for interfaces extending AutoCloseable) does nothing, since HTTP clients are shared per
 * configuration and closed by {@link ClientFactory#close()}.
 */
public abstract class ApiFactory<T>
{
    private final ClientFactory clientFactory;
    private final Class<T> apiClass;

    protected ApiFactory(final ClientFactory clientFactory, final Class<T> apiClass)
    {
        this.clientFactory = Objects.requireNonNull(clientFactory, "clientFactory");
        this.apiClass = Objects.requireNonNull(apiClass, "apiClass");
    }

    /** A client that sends the bearer token of the filter's authenticator with every call. */
    public T buildApi(final BearerAuthSecretFilter bearerAuthSecretFilter, final ClientConfiguration configuration)
    {
        Objects.requireNonNull(bearerAuthSecretFilter, "bearerAuthSecretFilter");
        return buildApi(Collections.singletonList(bearerAuthSecretFilter), configuration);
    }

    /** A client without authentication (e.g. for the authentication API itself). */
    public T buildApi(final ClientConfiguration configuration)
    {
        return buildApi(Collections.emptyList(), configuration);
    }

    /** A client with the given request filters applied to every call. */
    public T buildApi(final List<ClientRequestFilter> filters, final ClientConfiguration configuration)
    {
        return clientFactory.build(filters, apiClass, configuration);
    }

    public Class<T> getApiClass()
    {
        return apiClass;
    }

    protected ClientFactory getClientFactory()
    {
        return clientFactory;
    }
}
