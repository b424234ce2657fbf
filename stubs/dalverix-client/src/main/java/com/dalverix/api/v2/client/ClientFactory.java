// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.v2.client;

import com.dalverix.api.v2.client.internal.ApiInvocationHandler;
import com.dalverix.api.v2.client.internal.EnvelopeReaderInterceptor;
import com.dalverix.api.v2.client.internal.ObjectMapperResolver;
import com.dalverix.api.v2.client.internal.UserAgentFilter;

import java.lang.reflect.Proxy;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestFilter;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.jboss.resteasy.client.jaxrs.engines.ApacheHttpClient43Engine;

/**
 * Creates the RESTEasy clients behind the API factories. One HTTP client (with its connection
 * pool) is made per {@link ClientConfiguration} instance and shared by every API built with it;
 * {@link #close()} closes them all.
 */
public class ClientFactory implements AutoCloseable
{
    private final Map<ClientConfiguration, ResteasyClient> clients = Collections.synchronizedMap(new WeakHashMap<>());

    public ClientFactory()
    {
    }

    /**
     * A client of apiClass (a javax.ws.rs-annotated interface) against the configuration's base URL,
     * sending the filters' headers with every call.
     */
    public <T> T build(final List<ClientRequestFilter> filters, final Class<T> apiClass, final ClientConfiguration configuration)
    {
        Objects.requireNonNull(apiClass, "apiClass");
        Objects.requireNonNull(configuration, "configuration");
        if (!apiClass.isInterface())
        {
            throw new IllegalArgumentException(apiClass + " is not an interface");
        }
        final ResteasyClient client = clients.computeIfAbsent(configuration, ClientFactory::createClient);
        final ResteasyWebTarget target;
        try
        {
            target = client.target(configuration.getBaseUrl().toURI());
        }
        catch (URISyntaxException e)
        {
            throw new IllegalArgumentException("Bad base URL " + configuration.getBaseUrl(), e);
        }
        final List<ClientRequestFilter> requestFilters = filters == null ? List.of() : new ArrayList<>(filters);
        requestFilters.forEach(target::register);
        final T restProxy = target.proxy(apiClass);
        return apiClass.cast(Proxy.newProxyInstance(apiClass.getClassLoader(), new Class<?>[]{apiClass},
                                                    new ApiInvocationHandler(apiClass, restProxy, requestFilters)));
    }

    @Override
    public void close()
    {
        final List<ResteasyClient> open;
        synchronized (clients)
        {
            open = new ArrayList<>(clients.values());
            clients.clear();
        }
        open.forEach(ResteasyClient::close);
    }

    private static ResteasyClient createClient(final ClientConfiguration configuration)
    {
        final HttpClientConfiguration http = configuration.getHttpClientConfiguration() != null
                ? configuration.getHttpClientConfiguration() : new HttpClientConfiguration();
        final ResteasyClientBuilder builder = (ResteasyClientBuilder) ClientBuilder.newBuilder();
        return (ResteasyClient) builder.httpEngine(new ApacheHttpClient43Engine(createHttpClient(http), true))
                                       .register(new ObjectMapperResolver())
                                       .register(new EnvelopeReaderInterceptor())
                                       .register(new UserAgentFilter(configuration.getLibNameVersionHolder()))
                                       .build();
    }

    static CloseableHttpClient createHttpClient(final HttpClientConfiguration http)
    {
        final SSLContext sslContext;
        try
        {
            // The JVM default context: its trust managers read javax.net.ssl.trustStore.
            sslContext = SSLContext.getDefault();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException("No default TLS context", e);
        }
        final PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                               .register("http", PlainConnectionSocketFactory.getSocketFactory())
                               .register("https", new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier()))
                               .build());
        connectionManager.setMaxTotal(valueOr(http.getMaxConnections(), HttpClientConfiguration.DEFAULT_MAX_CONNECTIONS));
        connectionManager.setDefaultMaxPerRoute(valueOr(http.getMaxConnectionsPerRoute(), HttpClientConfiguration.DEFAULT_MAX_CONNECTIONS_PER_ROUTE));
        // The socket timeout also bounds the TLS handshake, which runs before the request's own settings apply.
        connectionManager.setDefaultSocketConfig(SocketConfig.custom()
                                                             .setSoTimeout(valueOr(http.getSocketTimeout(), HttpClientConfiguration.DEFAULT_SOCKET_TIMEOUT))
                                                             .build());

        final RequestConfig.Builder requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(valueOr(http.getConnectionRequestTimeout(), HttpClientConfiguration.DEFAULT_CONNECTION_REQUEST_TIMEOUT))
                .setConnectTimeout(valueOr(http.getConnectionTimeout(), HttpClientConfiguration.DEFAULT_CONNECTION_TIMEOUT))
                .setSocketTimeout(valueOr(http.getSocketTimeout(), HttpClientConfiguration.DEFAULT_SOCKET_TIMEOUT));

        final HttpClientBuilder builder = HttpClientBuilder.create().setConnectionManager(connectionManager);
        if (StringUtils.isNotBlank(http.getProxyHost()))
        {
            final HttpHost proxy = new HttpHost(http.getProxyHost(), valueOr(http.getProxyPort(), 8080));
            requestConfig.setProxy(proxy);
            builder.setProxy(proxy);
            if (StringUtils.isNotBlank(http.getProxyUser()))
            {
                final CredentialsProvider credentials = new BasicCredentialsProvider();
                credentials.setCredentials(new AuthScope(proxy.getHostName(), proxy.getPort()),
                                           new UsernamePasswordCredentials(http.getProxyUser(), http.getProxyPassword()));
                builder.setDefaultCredentialsProvider(credentials);
            }
        }
        return builder.setDefaultRequestConfig(requestConfig.build()).build();
    }

    private static int valueOr(final Integer value, final int fallback)
    {
        return value != null ? value : fallback;
    }
}
