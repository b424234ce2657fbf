/*
 * Download availability of a generated translation; MISSING makes FtsBuildReadiness request
 * regeneration.
 */
package com.dalverix.repoconnector.services.integration.fts;

public enum DownloadState {
    MISSING,
    GENERATED
}
