// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.v2.client.useragent;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * Name and version of the calling client, sent as User-Agent. The defaults come from the
 * manifest (Implementation-Title / -Version) of the given class's package, else
 * "dalverix-api-client" / "unknown".
 */
@Getter
@Setter
public class LibNameVersionHolder
{
    public static final String DEFAULT_LIB_NAME = "dalverix-api-client";
    public static final String DEFAULT_LIB_VERSION = "unknown";

    private String clientLibName;
    private String clientLibVersion;

    public LibNameVersionHolder(final Class<?> libraryClass)
    {
        final Package pkg = Objects.requireNonNull(libraryClass, "libraryClass").getPackage();
        this.clientLibName = pkg != null && pkg.getImplementationTitle() != null ? pkg.getImplementationTitle() : DEFAULT_LIB_NAME;
        this.clientLibVersion = pkg != null && pkg.getImplementationVersion() != null ? pkg.getImplementationVersion() : DEFAULT_LIB_VERSION;
    }

    /** e.g. "repo-connector/1.2.3 (Java 17.0.15)". */
    public String getUserAgent()
    {
        return String.format("%s/%s (Java %s)", clientLibName, clientLibVersion, System.getProperty("java.version"));
    }
}
