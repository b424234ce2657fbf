/*
 * JPA mapped superclass that adds an identity column and the deleted flag to each entity table.
 * The mapping annotations sit on the getters, so the provider uses property access.
 */
package com.dalverix.repoconnector.services.persistence.dto;

import jakarta.persistence.Column;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.io.Serializable;
import java.util.Objects;

/**
 * Generated id and soft-delete flag shared by all persistent entities. Rows are never removed;
 * the DAO sets deleted and filters deleted rows out of every search.
 */
@MappedSuperclass
public abstract class AbstractPersistentDTO implements Serializable {

    private static final long serialVersionUID = 7516940337269103275L;

    private Long id;
    private boolean deleted = false;

    /**
     * The database assigns the id on insert, so it is null until the entity is saved. Two unsaved
     * instances of a subclass that adds no fields therefore compare equal when their flags match.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false, updatable = false)
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Column(name = "deleted", nullable = false)
    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AbstractPersistentDTO that = (AbstractPersistentDTO) o;
        // The deleted flag is part of both equals and hashCode. Setting it changes the hash of an
        // entity already held in a hash-based set.
        return deleted == that.deleted &&
                Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, deleted);
    }
}
