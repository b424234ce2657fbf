/*
 * Service exception for rejected credentials, carrying a message but no cause.
 */
package com.dalverix.repoconnector.services;

public class CredentialsInvalidException extends ServiceException {

    public CredentialsInvalidException(String message) {
        super(message);
    }
}
