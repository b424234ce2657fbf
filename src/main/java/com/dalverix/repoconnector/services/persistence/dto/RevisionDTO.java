/*
 * Persists the revision string recorded for a repository together with the time it was stored,
 * kept in column updatedAt of table revision. Equality and hash code use the repository, the
 * revision and the time, not the inherited base fields.
 */
package com.dalverix.repoconnector.services.persistence.dto;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.Objects;

@Entity
@Table(name = "revision")
public class RevisionDTO extends AbstractPersistentDTO {

    private static final long serialVersionUID = -364412607753733955L;

    private RepositoryDTO repository;
    private String revision;
    private Date updated;


    /**
     * Mapped one-to-one: each revision row references exactly one repository through the non-null
     * repository_id column.
     */
    @OneToOne
    @JoinColumn(name = "repository_id", nullable = false)
    public RepositoryDTO getRepository() {
        return repository;
    }

    public void setRepository(RepositoryDTO repository) {
        this.repository = repository;
    }

    @Column(name = "revision", nullable = false, length = 40)
    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updatedAt", nullable = false)
    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Unlike ResourceDTO, super.equals is not consulted, so two rows with different ids but
        // the same three values compare equal.
        RevisionDTO that = (RevisionDTO) o;
        return Objects.equals(repository, that.repository) &&
                Objects.equals(revision, that.revision) &&
                Objects.equals(updated, that.updated);
    }

    @Override
    public int hashCode() {
        return Objects.hash(repository, revision, updated);
    }
}
