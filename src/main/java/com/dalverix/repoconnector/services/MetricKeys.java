/*
 * Constant names for processing-time and count metrics.
 */
package com.dalverix.repoconnector.services;

public interface MetricKeys {

    public static final String PROCESSING_TIME = "processingTime";
    public static final String COUNT = "count";
}
