/*
 * Describes one changed repository resource in a VCS2DALVERIX push by joining the push request,
 * the single path change, the resource set whose rules apply to it and the project settings.
 * Nearly every getter reads straight through to one of those four objects at call time, so nothing
 * is copied. Only the two Dalverix URIs and the last-modified date are held here, and they are
 * filled in later through their setters. Because equals and hashCode also cover those mutable
 * fields, set them before the object goes into a hash-based collection, or changing them will hide
 * it there.
 */
package com.dalverix.repoconnector.model;

import com.dalverix.api.files.v2.pto.FileType;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;

public class DalverixResourceUpdate implements ResourcePersistentData {

    private static final long serialVersionUID = 903497286050801274L;
    private PushImportRequest request;
    private RepositoryResourceChange resourceChange;
    private RepositoryResourcesSet resourcesSet;
    private ProjectData projectData;
    private String dalverixUri;
    private String previousDalverixUri;
    private Date lastModified = null;

    /**
     * The four references are stored as given; if one is null, every getter that reads through it
     * throws NullPointerException.
     */
    public DalverixResourceUpdate(PushImportRequest request, RepositoryResourceChange resourceChange, RepositoryResourcesSet resourcesSet, ProjectData projectData) {
        this.request = request;
        this.resourceChange = resourceChange;
        this.resourcesSet = resourcesSet;
        this.projectData = projectData;
    }

    public ChangeType getChangeType() {
        return resourceChange.getType();
    }

    public FileType getResourceType() {
        return resourcesSet.getType();
    }

    public String getResourceCallBackUrl() {
        return resourcesSet.getCallbackUrl();
    }

    public Boolean getAuthorizeContent() {
        return resourcesSet.getAuthorizeContent();
    }

    @Override
    public String getRepositoryPath() {
        return resourceChange.getActualPath();
    }

    public String getPreviousRepositoryPath() {
        return resourceChange.getPreviousPath();
    }

    @Override
    public String getProjectId() {
        return projectData.getProjectId();
    }

    public String getRepositoryAlias() {
        return projectData.getAlias();
    }

    public String getRepositoryBranch() {
        return request.getRepositoryKey().getBranch();
    }

    /**
     * Joins alias and branch with FilenameUtils, then normalizes with forward slashes, so alias
     * "docs" and branch "release/2" give "docs/release/2" on any platform. A branch that climbs
     * above the alias, such as "../..", makes the result null.
     */
    public String getRepositoryPrefix() {
        return FilenameUtils.normalize(FilenameUtils.concat(projectData.getAlias(), request.getRepositoryKey().getBranch()), true);
    }

    @Override
    public RepositoryKey getRepositoryKey() {
        return request.getRepositoryKey();
    }

    @Override
    public String getPathRegex() {
        return resourcesSet.getPathRegex();
    }

    @Override
    public String getPathExpression() {
        return resourcesSet.getPathExpression();
    }

    @Override
    public String getCommitMessage() {
        return resourcesSet.getCommitMessage();
    }

    @Override
    public Map<String, String> getLocalesMapping() {
        // Returns a read-only view rather than a copy: later changes to the set's map still show
        // through, and writes through this view throw UnsupportedOperationException.
        return Collections.unmodifiableMap(resourcesSet.getLocalesMapping());
    }

    public Boolean getNamespace() {
        return projectData.isNamespace();
    }

    @Override
    public String getDalverixUri() {
        return dalverixUri;
    }

    public String getPreviousDalverixUri() {
        return previousDalverixUri;
    }

    /**
     * The previous URI is the first argument and the current one the second; both are overwritten
     * on every call, so passing null clears either.
     */
    public void setDalverixUri(String previousDalverixUri, String dalverixUri) {
        this.previousDalverixUri = previousDalverixUri;
        this.dalverixUri = dalverixUri;
    }

    public Map<String, String> getDirectives() {
        Map<String, String> directives = resourcesSet.getAdditionalDirectives();
        return null == directives ? null : Collections.unmodifiableMap(directives);
    }

    @Override
    public Date getLastModified() {
        return lastModified;
    }

    @Override
    public void setLastModified(Date date) {
        lastModified = date;
    }

    /**
     * Compares all seven fields, the four wrapped objects by their own equals, and uses getClass
     * so a subclass instance never equals an instance of this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DalverixResourceUpdate that = (DalverixResourceUpdate) o;
        return Objects.equals(request, that.request) &&
                Objects.equals(resourceChange, that.resourceChange) &&
                Objects.equals(resourcesSet, that.resourcesSet) &&
                Objects.equals(projectData, that.projectData) &&
                Objects.equals(dalverixUri, that.dalverixUri) &&
                Objects.equals(previousDalverixUri, that.previousDalverixUri) &&
                Objects.equals(lastModified, that.lastModified);
    }

    @Override
    public int hashCode() {
        return Objects.hash(request, resourceChange, resourcesSet, projectData, dalverixUri, previousDalverixUri, lastModified);
    }
}
