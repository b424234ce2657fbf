/*
 * JPA entity stored in table repository, with the fields of a repository key plus a project id as
 * columns. Enums are stored by constant name. Unlike RepositoryKey, equality here includes
 * protocol, branch, project id and the inherited id and deleted flag. DTOs for two branches of one
 * repository are therefore never equal, even though their keys are.
 */
package com.dalverix.repoconnector.services.persistence.dto;

import com.dalverix.repoconnector.model.ProtocolType;
import com.dalverix.repoconnector.model.RepositoryType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * One repository branch as a repository key stores it, with the project it was first imported
 * for. Lookups match type, host, path and branch.
 */
@Entity
@Table(name = "repository")
public class RepositoryDTO extends AbstractPersistentDTO {

    private static final long serialVersionUID = 3198447065217340626L;

    private RepositoryType type;
    private ProtocolType protocol;
    private String host;
    private String path;
    private String branch;
    private String projectId;

    /**
     * Stored by constant name, so reordering constants is harmless. Renaming a constant breaks the
     * reading of existing rows, and a name longer than 10 characters does not fit the column.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "type", nullable = false, length = 10)
    public RepositoryType getType() {
        return type;
    }

    public void setType(RepositoryType type) {
        this.type = type;
    }

    /**
     * Nullable, since a URL scheme without a ProtocolType constant gives a key without protocol.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "protocol", length = 10)
    public ProtocolType getProtocol() {
        return protocol;
    }

    public void setProtocol(ProtocolType protocol) {
        this.protocol = protocol;
    }

    @Column(name = "host", nullable = false, length = 255)
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Holds up to 1024 characters, four times the limit of the host and branch columns.
     */
    @Column(name = "path", nullable = false, length = 1024)
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Nullable, matching a RepositoryKey built without a branch.
     */
    @Column(name = "branch", length = 255)
    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    /**
     * Nullable. It takes part in equals and hashCode.
     */
    @Column(name = "projectId", length = 255)
    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    @Override
    public String toString() {
        // Lists fields by reflection, including the inherited id and deleted, so a new field shows
        // up here without editing this method.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Adds the inherited id and deleted comparison. Two unsaved DTOs, both with a null id, are
        // equal only when every column matches as well.
        if (!super.equals(o)) return false;
        RepositoryDTO that = (RepositoryDTO) o;
        return type == that.type &&
                protocol == that.protocol &&
                Objects.equals(host, that.host) &&
                Objects.equals(path, that.path) &&
                Objects.equals(branch, that.branch) &&
                Objects.equals(projectId, that.projectId);
    }

    @Override
    public int hashCode() {
        // Must cover the same fields as equals; super.hashCode supplies id and deleted.
        return Objects.hash(super.hashCode(), type, protocol, host, path, branch, projectId);
    }
}
