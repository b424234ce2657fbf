/*
 * Builds the HTTP client settings for Dalverix API calls from three configurable timeouts plus
 * proxy settings read from ProxyUtils. Each call to createHttpClientConfiguration returns a new
 * object.
 */
package com.dalverix.repoconnector.services.integration;

import com.dalverix.api.v2.client.HttpClientConfiguration;
import com.dalverix.repoconnector.ProxyUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class HttpClientConfigurationFactory
{
    private final Integer connectionRequestTimeout;
    private final Integer connectionTimeout;
    private final Integer socketTimeout;

    /**
     * These defaults apply when a property is absent: 60000 for the connection request and socket
     * timeouts, and 10000 for the connection timeout.
     */
    public HttpClientConfigurationFactory(@Value("${dalverix.api.connectionRequestTimeout:60000}") Integer connectionRequestTimeout,
                                          @Value("${dalverix.api.connectionTimeout:10000}") Integer connectionTimeout,
                                          @Value("${dalverix.api.socketTimeout:60000}") Integer socketTimeout)
    {
        this.connectionRequestTimeout = connectionRequestTimeout;
        this.connectionTimeout = connectionTimeout;
        this.socketTimeout = socketTimeout;
    }

    public HttpClientConfiguration createHttpClientConfiguration()
    {
        HttpClientConfiguration httpClientConfiguration = new HttpClientConfiguration();
        httpClientConfiguration.setConnectionRequestTimeout(connectionRequestTimeout);
        httpClientConfiguration.setConnectionTimeout(connectionTimeout);
        httpClientConfiguration.setSocketTimeout(socketTimeout);

        // Proxy settings are read on every call, but ApiClientFactory calls this method only once,
        // in its constructor, so later proxy changes do not reach the clients it builds.
        if (ProxyUtils.isProxyUsed())
        {
            httpClientConfiguration.setProxyHost(ProxyUtils.getProxyHost());
            httpClientConfiguration.setProxyPort(ProxyUtils.getProxyPort());

            String proxyUser = ProxyUtils.getProxyUser();
            String proxyPassword = ProxyUtils.getProxyPassword();
            // The credentials are set only as a pair. If either the user or the password is blank,
            // the proxy is still used, but without authentication.
            if (StringUtils.isNotBlank(proxyPassword) && StringUtils.isNotBlank(proxyUser))
            {
                httpClientConfiguration.setProxyPassword(proxyPassword);
                httpClientConfiguration.setProxyUser(proxyUser);
            }
        }

        return httpClientConfiguration;
    }
}
