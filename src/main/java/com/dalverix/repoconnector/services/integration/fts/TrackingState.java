/*
 * Whether a generated translation matches current content; OUTDATED forces regeneration in
 * FtsBuildReadiness.
 */
package com.dalverix.repoconnector.services.integration.fts;

public enum TrackingState {
    NOT_TRACKED,
    OUTDATED,
    LATEST
}
