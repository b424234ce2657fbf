/*
 * An ImportRequest for polling that stores only the repository key and the project id. Its import
 * type is fixed, so equality, hashing and serialized state depend on those two fields alone.
 */
package com.dalverix.repoconnector.model;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class PollImportRequest implements ImportRequest {

    /**
     * A fixed id keeps serialized requests readable across builds as long as the field set stays
     * compatible.
     */
    private static final long serialVersionUID = 8283715638866053920L;

    private RepositoryKey repositoryKey;
    private String projectId;

    /**
     * The import type is not stored; getImportType always returns POLL_VCS2DALVERIX.
     */
    public PollImportRequest(RepositoryKey repositoryKey, String projectId) {
        this.projectId = projectId;
        this.repositoryKey = repositoryKey;
    }

    @Override
    public RepositoryKey getRepositoryKey() {
        return repositoryKey;
    }

    @Override
    public String getProjectId() {
        return projectId;
    }

    @Override
    public ImportType getImportType() {
        return ImportType.POLL_VCS2DALVERIX;
    }

    @Override
    public String toString() {
        // Reflective output lists repositoryKey and projectId; the static serialVersionUID is
        // excluded.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PollImportRequest that = (PollImportRequest) o;
        // The import type is left out of equality because it is the same for every instance.
        return Objects.equals(repositoryKey, that.repositoryKey) &&
                Objects.equals(projectId, that.projectId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(repositoryKey, projectId);
    }
}
