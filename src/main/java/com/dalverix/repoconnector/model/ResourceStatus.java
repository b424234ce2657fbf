/*
 * Three resource states: in progress, translated, or deleted.
 */
package com.dalverix.repoconnector.model;

public enum ResourceStatus {
    IN_PROGRESS,
    TRANSLATED,
    DELETED
}
