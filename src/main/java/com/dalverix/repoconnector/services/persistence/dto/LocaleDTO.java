/*
 * Persists one locale pairing of a resource, a short dalverixId and the customId it maps to, in
 * table resource_locale with a required link to its resource. ResourceDTO loads these rows eagerly
 * and turns them into a lookup map. Equality and hash code depend on the two ids alone.
 */
package com.dalverix.repoconnector.services.persistence.dto;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Maps one Dalverix locale id to a custom id for a resource.
 */
@Entity
@Table(name = "resource_locale")
public class LocaleDTO extends AbstractPersistentDTO {

    private static final long serialVersionUID = -3565282760366543113L;

    private ResourceDTO resource;
    private String dalverixId;
    private String customId;


    /**
     * Owning side of the resource–locale relation: resource_id is written from this field, so it
     * must point to the parent resource before saving or the non-null column is violated.
     */
    @ManyToOne
    @JoinColumn(name = "resource_id", nullable = false)
    public ResourceDTO getResource() {
        return resource;
    }

    public void setResource(ResourceDTO resource) {
        this.resource = resource;
    }

    @Column(name = "dalverixId", nullable = false, length = 5)
    public String getDalverixId() {
        return dalverixId;
    }

    public void setDalverixId(String dalverixId) {
        this.dalverixId = dalverixId;
    }

    @Column(name = "customId", nullable = false, length = 255)
    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    /**
     * Equality uses only dalverixId and customId, so the same pair under different resources or
     * ids compares equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocaleDTO localeDTO = (LocaleDTO) o;
        return Objects.equals(dalverixId, localeDTO.dalverixId) &&
                Objects.equals(customId, localeDTO.customId);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal locales hash alike, and changing
        // either id after the locale is placed in a hash-based collection changes its hash.
        return Objects.hash(dalverixId, customId);
    }
}
