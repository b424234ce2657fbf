// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.v2.client;

import com.dalverix.api.v2.client.useragent.LibNameVersionHolder;

import java.net.URL;
import java.util.Objects;

import lombok.Builder;
import lombok.Getter;

/**
 * Immutable {@link ClientConfiguration}:
 * {@code DefaultClientConfiguration.builder().baseUrl(url).libNameVersionHolder(h).httpClientConfiguration(c).build()}.
 * Equality is identity, so each built configuration gets its own HTTP client in a ClientFactory.
 */
@Getter
public class DefaultClientConfiguration implements ClientConfiguration
{
    private final URL baseUrl;
    private final LibNameVersionHolder libNameVersionHolder;
    private final HttpClientConfiguration httpClientConfiguration;

    @Builder
    private DefaultClientConfiguration(final URL baseUrl,
                                       final LibNameVersionHolder libNameVersionHolder,
                                       final HttpClientConfiguration httpClientConfiguration)
    {
        this.baseUrl = Objects.requireNonNull(baseUrl, "baseUrl is required");
        this.libNameVersionHolder = libNameVersionHolder;
        this.httpClientConfiguration = httpClientConfiguration != null ? httpClientConfiguration : new HttpClientConfiguration();
    }
}
