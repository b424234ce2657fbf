/*
 * Joins a translation import request with project data and reads every value through them at call
 * time. Retrieval settings come from the project data, while locales, force, key, project id,
 * Dalverix URI and last-modified date come from the request and its resource data. Nothing is
 * cached or copied, so later changes to those objects show up in the getters and in equals and
 * hashCode.
 */
package com.dalverix.repoconnector.model;

import com.dalverix.api.files.v2.pto.RetrievalType;

import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class VcsResourceUpdate {

    private TranslationImportRequest translationImportRequest;
    private ProjectData projectData;

    /**
     * The two arguments are not checked against each other, so projectData need not describe the
     * project that getProjectId reports.
     */
    public VcsResourceUpdate(TranslationImportRequest translationImportRequest, ProjectData projectData) {
        this.translationImportRequest = translationImportRequest;
        this.projectData = projectData;
    }

    public Date getLastModified() {
        // Null if the resource's lastModified was never set, as with a new
        // DalverixResourceUpdate.
        return translationImportRequest.getResourceData().getLastModified();
    }

    public ResourcePersistentData getResourcePersistentData() {
        return translationImportRequest.getResourceData();
    }

    public RetrievalTriggerType getRetrievalTriggerType() {
        return projectData.getRetrievalTriggerType();
    }

    public RetrievalType getRetrievalType() {
        return projectData.getRetrievalType();
    }

    public boolean isIncludeOriginalStrings() {
        return projectData.isIncludeOriginalStrings();
    }

    public boolean isForce() {
        return translationImportRequest.isForce();
    }

    public Collection<String> getLocales() {
        return translationImportRequest.getLocales();
    }

    public RepositoryKey getRepositoryKey() {
        return translationImportRequest.getRepositoryKey();
    }

    /**
     * Comes from the request's resource data, not from projectData.
     */
    public String getProjectId() {
        return translationImportRequest.getProjectId();
    }

    public String getDalverixUri() {
        return translationImportRequest.getDalverixUri();
    }

    public ProjectData getProjectData() {
        return projectData;
    }

    @Override
    public String toString() {
        // Reflection prints both fields, and the nested request through its own toString.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VcsResourceUpdate that = (VcsResourceUpdate) o;
        // Equal only when the wrapped request and the project data are each equal by their own
        // equals.
        return Objects.equals(translationImportRequest, that.translationImportRequest) &&
                Objects.equals(projectData, that.projectData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(translationImportRequest, projectData);
    }

    public TranslationImportRequest getTranslationImportRequest() {
        return translationImportRequest;
    }
}
