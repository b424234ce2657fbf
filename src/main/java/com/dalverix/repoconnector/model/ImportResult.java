/*
 * Immutable outcome of one import: the import status, the resource it touched, the locale ids
 * involved, the resource status, and an optional list of errors.
 */
package com.dalverix.repoconnector.model;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class ImportResult {

    private ImportStatus importStatus;
    private List<String> errors;
    private ResourceData resourceData;
    private Collection<String> localeIds;
    private ResourceStatus resourceStatus;

    /**
     * With this constructor, errors stays null rather than empty.
     */
    public ImportResult(ImportStatus importStatus, ResourceData resourceData, Collection<String> localeIds, ResourceStatus status) {
        this.importStatus = importStatus;
        this.resourceData = resourceData;
        this.localeIds = localeIds;
        this.resourceStatus = status;
    }

    /**
     * The errors list is stored as given, not copied.
     */
    public ImportResult(ImportStatus importStatus, ResourceData resourceData, Collection<String> localeIds, ResourceStatus status, List<String> errors) {
        this.importStatus = importStatus;
        this.resourceData = resourceData;
        this.localeIds = localeIds;
        this.resourceStatus = status;
        this.errors = errors;
    }

    public ImportStatus getImportStatus() {
        return importStatus;
    }

    public List<String> getErrors() {
        return errors;
    }

    public ResourceData getResourceData() {
        return resourceData;
    }

    public Collection<String> getLocaleIds() {
        return localeIds;
    }

    public ResourceStatus getResourceStatus() {
        return resourceStatus;
    }

    @Override
    public String toString() {
        // Expects a non-null resourceData, since it reads the resource's URI and project id.
        // errors are not included in the text.
        return new ToStringBuilder(this)
                .append(importStatus)
                .append(resourceData.getDalverixUri())
                .append(resourceData.getProjectId())
                .append(localeIds)
                .append(resourceStatus)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ImportResult that = (ImportResult) o;
        // errors takes part in equality, so a result with null errors, from the first constructor,
        // is not equal to an otherwise identical result with an empty error list.
        return importStatus == that.importStatus &&
                Objects.equals(errors, that.errors) &&
                Objects.equals(resourceData, that.resourceData) &&
                Objects.equals(localeIds, that.localeIds) &&
                resourceStatus == that.resourceStatus;
    }

    @Override
    public int hashCode() {
        return Objects.hash(importStatus, errors, resourceData, localeIds, resourceStatus);
    }
}
