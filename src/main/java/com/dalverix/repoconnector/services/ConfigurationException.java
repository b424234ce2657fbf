/*
 * Runtime exception for configuration problems, so it can be thrown from constructors such as
 * ResourcesConfiguration's without being declared. Its three constructors mirror
 * RuntimeException's.
 */
package com.dalverix.repoconnector.services;

/**
 * Unchecked failure caused by missing or invalid configuration.
 */
public class ConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 2260985375613904467L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(Throwable cause) {
        super(cause);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
