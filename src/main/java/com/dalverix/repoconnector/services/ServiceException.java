/*
 * Checked exception, so service methods must declare or catch it. Its constructors just pass the
 * message and cause on to Exception.
 */
package com.dalverix.repoconnector.services;

/**
 * Checked failure of a service operation.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = -6913758390420745165L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
