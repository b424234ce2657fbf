/*
 * Pairs one persisted resource with the locales to import for it and a force flag. Repository key,
 * project id and Dalverix URI are not stored here but read from the resource data on each call, so
 * a later setDalverixUri on that resource changes what this request reports.
 */
package com.dalverix.repoconnector.model;

import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * DALVERIX2VCS request for one resource. The locales collection is stored as given, so later
 * changes by the caller show through.
 */
public class TranslationImportRequest implements ImportRequest {
    private static final long serialVersionUID = 6135134394719258184L;
    private ResourcePersistentData resourceData;
    private Collection<String> locales;
    /**
     * Both constructors overwrite this initializer; the two-argument constructor passes false.
     */
    private boolean force = false;

    public TranslationImportRequest(ResourcePersistentData resourceData, Collection<String> locales, boolean force) {
        this.resourceData = resourceData;
        this.locales = locales;
        this.force = force;
    }

    public TranslationImportRequest(ResourcePersistentData resourceData, Collection<String> locales) {
        this(resourceData, locales, false);
    }

    public ResourcePersistentData getResourceData() {
        return resourceData;
    }

    public String getDalverixUri() {
        return resourceData.getDalverixUri();
    }

    public Collection<String> getLocales() {
        return locales;
    }

    public boolean isForce() {
        return force;
    }

    @Override
    public RepositoryKey getRepositoryKey() {
        return resourceData.getRepositoryKey();
    }

    @Override
    public String getProjectId() {
        return resourceData.getProjectId();
    }

    @Override
    public ImportType getImportType() {
        return ImportType.DALVERIX2VCS;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TranslationImportRequest that = (TranslationImportRequest) o;
        // Locales are compared with the collection's own equals, so two lists holding the same
        // locales in a different order differ, and a list never equals a set.
        return force == that.force &&
                Objects.equals(resourceData, that.resourceData) &&
                Objects.equals(locales, that.locales);
    }

    @Override
    public int hashCode() {
        // Includes resourceData's hash, which for a DalverixResourceUpdate changes when its URIs
        // or lastModified are set, so this hash changes along with it.
        return Objects.hash(resourceData, locales, force);
    }
}
