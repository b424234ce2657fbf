/*
 * Holds the settings for one group of repository resources. A path regex, file type and locales
 * mapping are given at construction, while an optional callback URL, content-authorization flag,
 * path expression, commit message and extra directives are set afterwards. Maps are kept by
 * reference, not copied, so edits the caller makes show through here and in
 * DalverixResourceUpdate's read-only views. Equality and hashing cover all eight fields, the maps
 * by content, so changing any setter value after the set is hashed changes its hash code.
 */
package com.dalverix.repoconnector.model;

import com.dalverix.api.files.v2.pto.FileType;

import java.util.Map;
import java.util.Objects;

public class RepositoryResourcesSet implements TranslationEvaluationData {

    private String pathRegex;
    private FileType fileType;
    private String callbackUrl;
    /**
     * Starts as true when never set, but the setter accepts null, so getAuthorizeContent can
     * return null and unboxing it would then throw.
     */
    private Boolean authorizeContent = true; // default - true
    private String pathExpression;
    private String commitMessage;
    private Map<String, String> additionalDirectives;
    private Map<String, String> localesMapping;

    /**
     * callbackUrl, pathExpression, commitMessage and additionalDirectives stay null until their
     * setters run.
     */
    public RepositoryResourcesSet(String pathRegex, FileType fileType, Map<String, String> localesMapping) {
        this.pathRegex = pathRegex;
        this.fileType = fileType;
        this.localesMapping = localesMapping;
    }

    @Override
    public String getPathRegex() {
        return pathRegex;
    }

    public FileType getType() {
        return fileType;
    }

    /**
     * Returns the stored map itself, or null if null was given. DalverixResourceUpdate wraps this
     * with Collections.unmodifiableMap, which throws NullPointerException on null.
     */
    public Map<String, String> getLocalesMapping() {
        return localesMapping;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public Boolean getAuthorizeContent() {
        return authorizeContent;
    }

    public void setAuthorizeContent(Boolean authorizeContent) {
        this.authorizeContent = authorizeContent;
    }

    @Override
    public String getPathExpression() {
        return pathExpression;
    }

    public void setPathExpression(String pathExpression) {
        this.pathExpression = pathExpression;
    }

    @Override
    public String getCommitMessage() {
        return commitMessage;
    }

    public void setCommitMessage(String commitMessage) {
        this.commitMessage = commitMessage;
    }

    /**
     * May be null when no directives were set. DalverixResourceUpdate.getDirectives passes null
     * through as null.
     */
    public Map<String, String> getAdditionalDirectives() {
        return additionalDirectives;
    }

    public void setAdditionalDirectives(Map<String, String> additionalDirectives) {
        this.additionalDirectives = additionalDirectives;
    }

    /**
     * Replaces the stored reference; the old map itself is left untouched.
     */
    public void setLocalesMapping(Map<String, String> localesMapping) {
        this.localesMapping = localesMapping;
    }

    @Override
    public String toString() {
        // Prints the two maps through their own toString and wraps most strings in single quotes,
        // so an unset callback shows as callbackUrl='null'.
        return "RepositoryResourcesSet{" +
                "pathRegex='" + pathRegex + '\'' +
                ", fileType='" + fileType + '\'' +
                ", callbackUrl='" + callbackUrl + '\'' +
                ", authorizeContent=" + authorizeContent +
                ", pathExpression='" + pathExpression + '\'' +
                ", commitMessage='" + commitMessage + '\'' +
                ", additionalDirectives=" + additionalDirectives +
                ", localesMapping=" + localesMapping +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RepositoryResourcesSet that = (RepositoryResourcesSet) o;
        // Maps are compared with Map.equals, so two sets whose maps hold equal entries match even
        // when they are different map instances.
        return Objects.equals(pathRegex, that.pathRegex) &&
                Objects.equals(fileType, that.fileType) &&
                Objects.equals(callbackUrl, that.callbackUrl) &&
                Objects.equals(authorizeContent, that.authorizeContent) &&
                Objects.equals(pathExpression, that.pathExpression) &&
                Objects.equals(commitMessage, that.commitMessage) &&
                Objects.equals(additionalDirectives, that.additionalDirectives) &&
                Objects.equals(localesMapping, that.localesMapping);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pathRegex, fileType, callbackUrl, authorizeContent, pathExpression, commitMessage, additionalDirectives, localesMapping);
    }
}
