/*
 * Path regex, path expression and commit message, shared by resource sets and persisted resources.
 */
package com.dalverix.repoconnector.model;

public interface TranslationEvaluationData {

    String getPathRegex();

    String getPathExpression();

    String getCommitMessage();
}
