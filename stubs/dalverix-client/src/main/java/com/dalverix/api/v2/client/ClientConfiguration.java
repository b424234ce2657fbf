// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.v2.client;

import com.dalverix.api.v2.client.useragent.LibNameVersionHolder;

import java.net.URL;

/**
 * What a built API client needs to know: where the API is, how to present itself and how to
 * configure its HTTP client. A {@link ClientFactory} shares one HTTP client per configuration
 * instance.
 */
public interface ClientConfiguration
{
    /** Scheme, host and optional port (and path prefix) of the API, e.g. https://127.0.0.1:18443. */
    URL getBaseUrl();

    /** Name and version sent as User-Agent; null sends the library default. */
    LibNameVersionHolder getLibNameVersionHolder();

    /** Timeouts and proxy; null means the defaults of {@link HttpClientConfiguration}. */
    HttpClientConfiguration getHttpClientConfiguration();
}
