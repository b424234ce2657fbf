/*
 * Serializable value for one changed file. Callers that need a path that really exists use
 * getActualPath and getPreviousPath rather than the raw getters. Equality covers the type and both
 * raw paths, so two changes with the same effective path but a different placeholder on the
 * missing side are not equal.
 */
package com.dalverix.repoconnector.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * One changed repository file. oldPath and newPath are kept as the connector reported them; the
 * side that does not exist (git reports /dev/null there, SVN repeats the path of a deleted file)
 * is hidden by getActualPath and getPreviousPath.
 */
public class RepositoryResourceChange implements Serializable {

    private static final long serialVersionUID = 4127954462083215870L;

    private ChangeType type;
    private String oldPath;
    private String newPath;

    public RepositoryResourceChange(ChangeType type, String oldPath, String newPath) {
        this.type = type;
        this.oldPath = oldPath;
        this.newPath = newPath;
    }

    public ChangeType getType() {
        return type;
    }

    public String getOldPath() {
        return oldPath;
    }

    public String getNewPath() {
        return newPath;
    }

    /**
     * The path after the change; null for a deleted file.
     */
    public String getActualPath() {
        // Every type other than DELETE returns newPath as given, even when it is null. For
        // example, DELETE with oldPath res/en.json and newPath /dev/null gives null.
        return ChangeType.DELETE == type ? null : newPath;
    }

    /**
     * The path before the change; null for an added file.
     */
    public String getPreviousPath() {
        // For example, ADD with oldPath /dev/null and newPath res/en.json gives null. Every other
        // type returns oldPath unchanged.
        return ChangeType.ADD == type ? null : oldPath;
    }

    @Override
    public String toString() {
        return "RepositoryResourceChange{" +
                "type=" + type +
                ", oldPath='" + oldPath + '\'' +
                ", newPath='" + newPath + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RepositoryResourceChange that = (RepositoryResourceChange) o;
        // Compares the raw paths, not the values of getActualPath and getPreviousPath.
        return type == that.type &&
                Objects.equals(oldPath, that.oldPath) &&
                Objects.equals(newPath, that.newPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, oldPath, newPath);
    }
}
