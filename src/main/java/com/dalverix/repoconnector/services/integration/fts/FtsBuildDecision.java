/*
 * Outcomes of FtsBuildReadiness.evaluate: download, generate then wait, keep waiting, or fail.
 */
package com.dalverix.repoconnector.services.integration.fts;

public enum FtsBuildDecision {
    DOWNLOAD,
    GENERATE_AND_WAIT,
    WAIT,
    FAILED
}
