/*
 * Two retrieval triggers, which VcsResourceUpdate reads from project data.
 */
package com.dalverix.repoconnector.model;

public enum RetrievalTriggerType {
    COMPLETED,
    ONCHANGE
}
