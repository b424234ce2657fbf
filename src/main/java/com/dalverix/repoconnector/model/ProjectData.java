/*
 * Mutable settings for one project, filled in through setters. The flags default to false, the
 * retrieval trigger to COMPLETED and the retrieval type to PUBLISHED; every other field starts as
 * null. isBranchSuitable treats branch as a regular expression that a branch name must match in
 * full. equals and hashCode both cover all seventeen fields, so changing any field after adding an
 * instance to a hash-based collection leaves it under its old hash.
 */
package com.dalverix.repoconnector.model;

import com.dalverix.api.files.v2.pto.RetrievalType;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class ProjectData {

    private String alias;
    private String projectId;
    /**
     * A regular expression, not a literal name. Null or empty means every branch is accepted, as
     * isBranchSuitable shows.
     */
    private String branch;
    private String serverResourcesConfig;
    private String resourcesConfig;
    private String pollingSchedule;
    private String cleanBranchesSchedule;
    /**
     * All three boolean flags start false, and false is also their value after equality comparison
     * of a freshly built instance.
     */
    private boolean namespace = false;
    private boolean includeOriginalStrings = false;
    /**
     * These defaults apply until the matching setter is called, so a new instance already has a
     * non-null trigger and retrieval type.
     */
    private RetrievalTriggerType retrievalTriggerType = RetrievalTriggerType.COMPLETED;
    private RetrievalType retrievalType = RetrievalType.PUBLISHED;
    /**
     * Stored as text, exactly as supplied; this class does not parse or range-check it.
     */
    private String outdatedBranchesDays;
    private String trunkFolder;
    private String branchesFolder;
    private String postCheckOutHook;
    private String preCommitHook;
    private boolean cloneSingleBranch = false;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getServerResourcesConfig() {
        return serverResourcesConfig;
    }

    public void setServerResourcesConfig(String serverResourcesConfig) {
        this.serverResourcesConfig = serverResourcesConfig;
    }

    public String getResourcesConfig() {
        return resourcesConfig;
    }

    public void setResourcesConfig(String resourcesConfig) {
        this.resourcesConfig = resourcesConfig;
    }

    public String getPollingSchedule() {
        return pollingSchedule;
    }

    public void setPollingSchedule(String pollingSchedule) {
        this.pollingSchedule = pollingSchedule;
    }

    public String getCleanBranchesSchedule() {
        return cleanBranchesSchedule;
    }

    public void setCleanBranchesSchedule(String cleanBranchesSchedule) {
        this.cleanBranchesSchedule = cleanBranchesSchedule;
    }

    public boolean isNamespace() {
        return namespace;
    }

    public void setNamespace(boolean namespace) {
        this.namespace = namespace;
    }

    public boolean isIncludeOriginalStrings() {
        return includeOriginalStrings;
    }

    public void setIncludeOriginalStrings(boolean includeOriginalStrings) {
        this.includeOriginalStrings = includeOriginalStrings;
    }

    public RetrievalTriggerType getRetrievalTriggerType() {
        return retrievalTriggerType;
    }

    public void setRetrievalTriggerType(RetrievalTriggerType retrievalTriggerType) {
        this.retrievalTriggerType = retrievalTriggerType;
    }

    public RetrievalType getRetrievalType() {
        return retrievalType;
    }

    public void setRetrievalType(RetrievalType retrievalType) {
        this.retrievalType = retrievalType;
    }

    public String getTrunkFolder() {
        return trunkFolder;
    }

    public void setTrunkFolder(String trunkFolder) {
        this.trunkFolder = trunkFolder;
    }

    public String getBranchesFolder() {
        return branchesFolder;
    }

    public void setBranchesFolder(String branchesFolder) {
        this.branchesFolder = branchesFolder;
    }

    /**
     * String.matches requires the whole name to match. With branch "release/.*", "release/1.2" is
     * accepted but "feature/release/1.2" is not. The pattern is compiled on each call, so an
     * invalid expression throws PatternSyntaxException here, not in the setter. When branch is
     * empty, branchName is not examined at all.
     */
    public boolean isBranchSuitable(String branchName) {
        return StringUtils.isEmpty(branch) || branchName.matches(this.branch);
    }

    public String getOutdatedBranchesDays() {
        return outdatedBranchesDays;
    }

    public void setOutdatedBranchesDays(String outdatedBranchesDays) {
        this.outdatedBranchesDays = outdatedBranchesDays;
    }

    public void setPostCheckOutHook(String postCheckOutHook) {
        this.postCheckOutHook = postCheckOutHook;
    }

    public String getPostCheckOutHook() {
        return postCheckOutHook;
    }

    public void setPreCommitHook(final String preCommitHook) {
        this.preCommitHook = preCommitHook;
    }

    public String getPreCommitHook() {
        return preCommitHook;
    }

    public boolean isCloneSingleBranch() {
        return cloneSingleBranch;
    }

    public void setCloneSingleBranch(boolean cloneSingleBranch) {
        this.cloneSingleBranch = cloneSingleBranch;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ProjectData that = (ProjectData) o;
        // Primitive and enum fields are compared with ==, and the strings with null-safe
        // Objects.equals, so two instances with the same null fields are equal.
        return namespace == that.namespace &&
                includeOriginalStrings == that.includeOriginalStrings &&
                cloneSingleBranch == that.cloneSingleBranch &&
                Objects.equals(alias, that.alias) &&
                Objects.equals(projectId, that.projectId) &&
                Objects.equals(branch, that.branch) &&
                Objects.equals(serverResourcesConfig, that.serverResourcesConfig) &&
                Objects.equals(resourcesConfig, that.resourcesConfig) &&
                Objects.equals(pollingSchedule, that.pollingSchedule) &&
                Objects.equals(cleanBranchesSchedule, that.cleanBranchesSchedule) &&
                retrievalTriggerType == that.retrievalTriggerType &&
                retrievalType == that.retrievalType &&
                Objects.equals(outdatedBranchesDays, that.outdatedBranchesDays) &&
                Objects.equals(trunkFolder, that.trunkFolder) &&
                Objects.equals(branchesFolder, that.branchesFolder) &&
                Objects.equals(postCheckOutHook, that.postCheckOutHook) &&
                Objects.equals(preCommitHook, that.preCommitHook);
    }

    @Override
    public int hashCode() {
        // Hashes the same seventeen fields that equals compares, which keeps equal instances at
        // equal hashes.
        return Objects.hash(alias, projectId, branch, serverResourcesConfig, resourcesConfig, pollingSchedule, cleanBranchesSchedule,
                        namespace, includeOriginalStrings, retrievalTriggerType, retrievalType, outdatedBranchesDays,
                            trunkFolder, branchesFolder, postCheckOutHook, preCommitHook, cloneSingleBranch);
    }

}
