/*
 * Reads the JVM's proxy settings from the https.* and http.* system properties. A scheme counts
 * only when both its proxyHost and proxyPort are non-blank, and https is tried before http. Each
 * getter finds the scheme again on every call, so host, port, user and password come from the same
 * scheme and follow the current system properties. Callers check isProxyUsed before reading the
 * values, as the startup code does.
 */
package com.dalverix.repoconnector;

import org.apache.commons.lang3.StringUtils;

/**
 * Class for reading proxy configuration from system properties
 */
public class ProxyUtils {

    public static final String SCHEME_HTTPS = "https";
    public static final String SCHEME_HTTP = "http";

    public static final String PROPERTY_SUFFIX_PROXY_HOST = ".proxyHost";
    public static final String PROPERTY_SUFFIX_PROXY_PORT = ".proxyPort";
    public static final String PROPERTY_SUFFIX_PROXY_USERNAME = ".proxyUsername";
    public static final String PROPERTY_SUFFIX_PROXY_USER = ".proxyUser";
    public static final String PROPERTY_SUFFIX_PROXY_PASSWORD = ".proxyPassword";

    /**
     * Checks if proxy is defined for jvm
     *
     * @return true if defined, otherwise - false
     */
    public static boolean isProxyUsed() {
        // The scheme found is always "https", "http" or null, so this is true exactly when some
        // scheme qualified.
        return StringUtils.isNotBlank(defineSchemeFromSystemProperties());
    }

    /**
     * @return proxy host
     */
    public static String getProxyHost() {
        String protocol = defineSchemeFromSystemProperties();
        return System.getProperty(protocol + PROPERTY_SUFFIX_PROXY_HOST);
    }

    /**
     * @return proxy port
     */
    public static Integer getProxyPort() {
        String protocol = defineSchemeFromSystemProperties();
        if (StringUtils.isNotBlank(protocol)) {
            // The port is known to be non-blank here but must parse as an int: "8080" gives 8080,
            // while "8080 " or "80a" throws NumberFormatException.
            return Integer.valueOf(System.getProperty(protocol + PROPERTY_SUFFIX_PROXY_PORT));
        }
        return null;
    }

    /**
     * @return proxy username
     */
    public static String getProxyUser() {
        String protocol = defineSchemeFromSystemProperties();
        String username = System.getProperty(protocol + PROPERTY_SUFFIX_PROXY_USERNAME);
        String user = System.getProperty(protocol + PROPERTY_SUFFIX_PROXY_USER);
        // proxyUsername wins when it is non-blank. With proxyUsername "" and proxyUser "bob", the
        // result is "bob". When both are blank, proxyUser's value (possibly null) is returned.
        return StringUtils.isNotBlank(username) ? username : user;
    }

    /**
     * @return proxy password
     */
    public static String getProxyPassword() {
        String protocol = defineSchemeFromSystemProperties();
        return System.getProperty(protocol + PROPERTY_SUFFIX_PROXY_PASSWORD);
    }

    /**
     * @return proxy scheme, or null if no proxy is defined
     */
    private static String defineSchemeFromSystemProperties() {
        // With https.proxyHost set but https.proxyPort blank, https is skipped and http is used if
        // its host and port are both set.
        if (StringUtils.isNotBlank(System.getProperty(SCHEME_HTTPS + PROPERTY_SUFFIX_PROXY_HOST)) &&
                StringUtils.isNotBlank(System.getProperty(SCHEME_HTTPS + PROPERTY_SUFFIX_PROXY_PORT))) {
            return SCHEME_HTTPS;
        } else if (StringUtils.isNotBlank(System.getProperty(SCHEME_HTTP + PROPERTY_SUFFIX_PROXY_HOST)) &&
                StringUtils.isNotBlank(System.getProperty(SCHEME_HTTP + PROPERTY_SUFFIX_PROXY_PORT))) {
            return SCHEME_HTTP;
        }

        return null;
    }
}
