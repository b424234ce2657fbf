/*
 * Handles errors by logging each throwable at error level, with its message as the log text and
 * its stack trace attached.
 */
package com.dalverix.repoconnector.services.queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ErrorHandler;

public class LoggingErrorHandler implements ErrorHandler {
	private final static Logger LOGGER = LoggerFactory.getLogger(LoggingErrorHandler.class);

	public void handleError(Throwable throwable) {
		LOGGER.error(throwable.getMessage(), throwable);

	}
}
