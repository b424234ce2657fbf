package com.dalverix.repoconnector.model;

/**
 * Direction of an import; PollImportRequest always reports POLL_VCS2DALVERIX.
 */
public enum ImportType {
    VCS2DALVERIX,
    DALVERIX2VCS,
    POLL_VCS2DALVERIX
}
