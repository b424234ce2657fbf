/*
 * Carries a VCS2DALVERIX import request: the repository key, project id and revision are fixed at
 * construction, and a resources config is attached later through its setter. Equality and hashing
 * use all four fields.
 */
package com.dalverix.repoconnector.model;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Import request for the VCS2DALVERIX direction. resourcesConfig is the only field set outside
 * the constructor, yet equals and hashCode use it, so set it before the request is put into a hash
 * set or used as a map key.
 */
public class PushImportRequest implements ImportRequest {
    private static final long serialVersionUID = 8283715638866053920L;
    private RepositoryKey repositoryKey;
    private String resourcesConfig;
    private String revision;
    private String projectId;

    /**
     * The argument order is key, project id, revision, which differs from the field order;
     * swapping the two strings still compiles.
     */
    public PushImportRequest(RepositoryKey repositoryKey, String projectId, String revision) {
        this.projectId = projectId;
        this.repositoryKey = repositoryKey;
        this.revision = revision;
    }

    @Override
    public RepositoryKey getRepositoryKey() {
        return repositoryKey;
    }

    public String getRevision() {
        return revision;
    }

    public String getResourcesConfig() {
        return resourcesConfig;
    }

    public void setResourcesConfig(String resourcesConfig) {
        this.resourcesConfig = resourcesConfig;
    }

    @Override
    public String getProjectId() {
        return projectId;
    }

    @Override
    public ImportType getImportType() {
        return ImportType.VCS2DALVERIX;
    }

    @Override
    public String toString() {
        // Builds the text by reflection over all declared fields, so resourcesConfig is printed in
        // full and any new field appears without editing this method.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals an
        // instance of this class.
        if (o == null || getClass() != o.getClass()) return false;
        PushImportRequest that = (PushImportRequest) o;
        return Objects.equals(repositoryKey, that.repositoryKey) &&
                Objects.equals(resourcesConfig, that.resourcesConfig) &&
                Objects.equals(revision, that.revision) &&
                Objects.equals(projectId, that.projectId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(repositoryKey, resourcesConfig, revision, projectId);
    }
}
