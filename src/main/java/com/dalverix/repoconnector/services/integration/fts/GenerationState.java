/*
 * Generation lifecycle per item; QUEUED and FAILED short-circuit the readiness check.
 */
package com.dalverix.repoconnector.services.integration.fts;

public enum GenerationState {
    NOT_GENERATED,
    QUEUED,
    SUCCESS,
    FAILED
}
