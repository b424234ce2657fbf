// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.v2.client;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Settings of the HTTP client (Apache HttpClient 4) behind every API built with a configuration.
 * Timeouts are in milliseconds; null keeps the default given here. A proxy is used when proxyHost
 * is set; it is authenticated when proxyUser is set too. Server certificates are checked against
 * the JVM default trust store (javax.net.ssl.trustStore).
 */
@Getter
@Setter
@ToString(exclude = "proxyPassword")
public class HttpClientConfiguration
{
    public static final int DEFAULT_CONNECTION_REQUEST_TIMEOUT = 60_000;
    public static final int DEFAULT_CONNECTION_TIMEOUT = 10_000;
    public static final int DEFAULT_SOCKET_TIMEOUT = 60_000;
    public static final int DEFAULT_MAX_CONNECTIONS = 50;
    public static final int DEFAULT_MAX_CONNECTIONS_PER_ROUTE = 20;

    /** Longest wait for a connection from the pool. */
    private Integer connectionRequestTimeout = DEFAULT_CONNECTION_REQUEST_TIMEOUT;
    /** Longest wait to establish a TCP connection. */
    private Integer connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    /** Longest wait between two data packets of an answer. */
    private Integer socketTimeout = DEFAULT_SOCKET_TIMEOUT;
    private Integer maxConnections = DEFAULT_MAX_CONNECTIONS;
    private Integer maxConnectionsPerRoute = DEFAULT_MAX_CONNECTIONS_PER_ROUTE;

    private String proxyHost;
    private Integer proxyPort;
    private String proxyUser;
    private String proxyPassword;
}
