/*
 * Value object with no setters, pairing a repository path with a commit message. Equality and hash
 * code cover both fields, so results for two files compare equal whenever their path and message
 * match.
 */
package com.dalverix.repoconnector.model;

import java.util.Objects;

/**
 * Repository path and commit message evaluated for one translated file.
 */
public class EvaluationResult {

    private String repositoryPath;
    private String commitMessage;

    public EvaluationResult(String repositoryPath, String commitMessage) {
        this.repositoryPath = repositoryPath;
        this.commitMessage = commitMessage;
    }

    public String getRepositoryPath() {
        return repositoryPath;
    }

    public String getCommitMessage() {
        return commitMessage;
    }

    @Override
    public String toString() {
        return "EvaluationResult{" +
                "repositoryPath='" + repositoryPath + '\'' +
                ", commitMessage='" + commitMessage + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EvaluationResult that = (EvaluationResult) o;
        // Objects.equals accepts null on either side, so two results with null paths are equal
        // when their messages match.
        return Objects.equals(repositoryPath, that.repositoryPath) &&
                Objects.equals(commitMessage, that.commitMessage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(repositoryPath, commitMessage);
    }
}
