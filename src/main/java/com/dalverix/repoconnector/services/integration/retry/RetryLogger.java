/*
 * Logs retry activity for the Dalverix retry template. Each failed attempt is logged at info with
 * an ordinal count, and when an execution closes after more than one retry a warning is logged.
 * open never vetoes an execution.
 */
package com.dalverix.repoconnector.services.integration.retry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.RetryContext;
import org.springframework.retry.RetryListener;

public class RetryLogger implements RetryListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(RetryLogger.class);

    @Override
    public <T, E extends Throwable> boolean open(RetryContext retryContext, RetryCallback<T, E> retryCallback) {
        // Returning false here would abort the execution before its first attempt, so true keeps
        // retries going.
        return true;
    }

    @Override
    public <T, E extends Throwable> void close(RetryContext retryContext, RetryCallback<T, E> retryCallback, Throwable throwable) {
        /*
         Execution is stopped on first successful attempt and retryContext stores previous attempt number.
         For example, for maxRetryCount=3 we receive retryContext.retryCount=1 if second attempt is successful
        */
        if (retryContext.getRetryCount() > 1) {
            // Trace: if the context reached retryCount=3, this logs maxRetryCount=2. The condition
            // checks only the count and not the throwable.
            LOGGER.warn("Failed to retry method {} as maxRetryCount={} reached",
                retryContext.getAttribute(RetryContext.NAME),
                retryContext.getRetryCount() - 1
            );
        }
    }

    @Override
    public <T, E extends Throwable> void onError(RetryContext retryContext, RetryCallback<T, E> retryCallback, Throwable throwable) {
        // A null message is passed on as is, and SLF4J prints it as "null".
        String errorMessage = throwable.getMessage();
        LOGGER.info("Retryable method {} threw a {} exception: {}",
            retryContext.getAttribute(RetryContext.NAME),
            getRetryCount(retryContext),
            errorMessage
        );
    }

    /**
     * Spring Retry counts the failed attempt before calling onError, so the first failure yields
     * "1st", the second "2nd", and so on.
     */
    private String getRetryCount(RetryContext retryContext) {
        int retryCount = retryContext.getRetryCount();
        return retryCount + getRetryCountSuffix(retryCount);
    }

    /**
     * Only counts 1 to 3 get their own suffix. Any other value, such as 5, falls through to "th"
     * and gives "5th".
     */
    private String getRetryCountSuffix(int retryCount) {
        if (retryCount == 1) {
            return "st";
        } else if (retryCount == 2) {
            return "nd";
        } else if (retryCount == 3) {
            return "rd";
        }
        return "th";
    }
}
