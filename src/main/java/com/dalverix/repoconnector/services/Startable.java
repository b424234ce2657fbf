/*
 * Lifecycle contract where start and stop may throw ServiceException and check declares no checked
 * exception.
 */
package com.dalverix.repoconnector.services;

public interface Startable {

    public void start() throws ServiceException;

    public void stop() throws ServiceException;

    public void check();
}
