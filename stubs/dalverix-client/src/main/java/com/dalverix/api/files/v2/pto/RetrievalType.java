// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.files.v2.pto;

/** Which translations a download contains. */
public enum RetrievalType
{
    /** Only published translations. */
    PUBLISHED,
    /** Any saved translation, also those still in review. */
    PENDING,
    /** Pseudo-translations, to test a build. */
    PSEUDO,
    /** The original with markers that link strings to their context. */
    CONTEXT_MATCHING_INSTRUMENTED
}
