package com.dalverix.repoconnector.services.http;

import com.dalverix.repoconnector.services.Startable;

/**
 * HTTP listener service for input request handling
 */
public interface HTTPListener extends Startable {
}
