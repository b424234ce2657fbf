/*
 * Kinds of file change: ADD, MODIFY, DELETE, RENAME and COPY.
 */
package com.dalverix.repoconnector.model;

public enum ChangeType {
    ADD,
    MODIFY,
    DELETE,
    RENAME,
    COPY
}
