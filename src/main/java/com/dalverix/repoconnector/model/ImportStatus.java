/*
 * Outcome of an import: OK, RECOVERABLE or UNRECOVERABLE.
 */
package com.dalverix.repoconnector.model;

public enum ImportStatus {
    OK,
    RECOVERABLE,
    UNRECOVERABLE
}
