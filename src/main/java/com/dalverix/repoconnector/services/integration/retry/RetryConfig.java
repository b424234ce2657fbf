/*
 * Builds the retry setup for Dalverix SDK calls. One bean classifies exceptions as retryable or
 * not, and the RetryTemplate bean combines that classifier with a bounded attempt count,
 * exponential back-off and a RetryLogger listener. Spring injects the classifier into the template
 * factory method by parameter. Importing RetryConfiguration turns on Spring Retry's annotation
 * support next to the template.
 */
package com.dalverix.repoconnector.services.integration.retry;

import com.dalverix.api.v2.client.exception.client.ResourceLockedErrorException;
import com.dalverix.api.v2.client.exception.client.TooManyRequestsException;
import com.dalverix.api.v2.client.exception.server.ServerApiException;
import com.dalverix.repoconnector.services.exception.RecoverableDalverixRestApiException;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.classify.BinaryExceptionClassifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.retry.RetryPolicy;
import org.springframework.retry.annotation.RetryConfiguration;
import org.springframework.retry.backoff.ExponentialBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

@Configuration
@Import(RetryConfiguration.class)
public class RetryConfig {

    /**
     * The bean is named after the method, and the template factory method below takes a parameter
     * of the same name, so that parameter receives this classifier.
     */
    @Bean
    public BinaryExceptionClassifier defaultDalverixSdkExceptionClassifier() {
        // Every entry maps to true, meaning retryable. Spring's classifier also matches subclasses
        // of a listed type, so any subclass of ServerApiException is retried too.
        Map<Class<? extends Throwable>, Boolean> typeMap = new HashMap<>();
        typeMap.put(ResourceLockedErrorException.class, true);
        typeMap.put(TooManyRequestsException.class, true);
        typeMap.put(ServerApiException.class, true);
        typeMap.put(SocketTimeoutException.class, true);
        typeMap.put(RecoverableDalverixRestApiException.class, true);
        // unlisted exceptions are not retried; causes of thrown exceptions are also classified
        return new BinaryExceptionClassifier(typeMap, false, true);
    }

    /**
     * Retry template for Dalverix SDK calls. Only exceptions the classifier accepts trigger
     * another attempt.
     */
    @Bean
    public RetryTemplate dalverixSdkRetryTemplate(
        // maxRetryAttempts value should be expressed in terms of additional number of calls (excl. the original)
        @Value("${dalverix.retry.maxRetryAttempts:1}") Integer maxRetryAttempts,
        @Value("${dalverix.retry.retryMinDelay:1000}") Long retryMinDelay,
        @Value("${dalverix.retry.retryMaxDelay:10000}") Long retryMaxDelay,
        @Value("${dalverix.retry.delayMultiplier:2.0}") Double delayMultiplier,
        BinaryExceptionClassifier defaultDalverixSdkExceptionClassifier
    ) {
        // maxAttempts value should be expressed in terms of total number of calls (incl. the original)
        RetryPolicy retryPolicy = new SimpleRetryPolicy(maxRetryAttempts + 1, defaultDalverixSdkExceptionClassifier);
        // With the defaults (1000 ms start, multiplier 2.0, 10000 ms cap) the waits grow 1000,
        // 2000, 4000, 8000 and then stay at 10000. With the default maxRetryAttempts of 1 there
        // are two calls in total, so only the single 1000 ms wait is ever used.
        ExponentialBackOffPolicy backOffPolicy = new ExponentialBackOffPolicy();
        backOffPolicy.setMultiplier(delayMultiplier);
        backOffPolicy.setInitialInterval(retryMinDelay);
        backOffPolicy.setMaxInterval(retryMaxDelay);
        RetryTemplate retryTemplate = new RetryTemplate();
        retryTemplate.setRetryPolicy(retryPolicy);
        retryTemplate.setBackOffPolicy(backOffPolicy);
        // The listener sees every attempt's error and the close of each execution, whether it
        // succeeded or not.
        retryTemplate.registerListener(new RetryLogger());
        return retryTemplate;
    }
}
