/*
 * Persists one tracked file mapping: a path inside a repository, the dalverixUri it corresponds
 * to, an optional path regex, path expression and commit message, a modification time and its
 * locale pairs. As ResourcePersistentData it derives the repository key and project id from the
 * linked RepositoryDTO. It exposes the locales as a dalverixId-to-customId map that is built
 * lazily and cached in a non-persisted field. Locales are saved, loaded and removed together with
 * the resource.
 */
package com.dalverix.repoconnector.services.persistence.dto;

import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.model.ResourcePersistentData;
import com.dalverix.repoconnector.services.utils.RepoFileUtils;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.hibernate.annotations.Index;

@Entity
@Table(name = "resource")
public class ResourceDTO extends AbstractPersistentDTO implements ResourcePersistentData {

    private static final long serialVersionUID = 5410337378118291456L;

    private RepositoryDTO repository;
    private String repositoryPath;
    private String dalverixUri;
    private String pathRegex;
    private String pathExpression;
    private String commitMessage;
    private Date lastModified;
    private List<LocaleDTO> locales = new ArrayList<>();

    /**
     * Cache for getLocalesMapping; transient keeps it out of Java serialization, and it stays null
     * until first requested.
     */
    private transient Map<String, String> localesMapping;


    @ManyToOne
    @JoinColumn(name = "repository_id", nullable = false)
    public RepositoryDTO getRepository() {
        return repository;
    }

    public void setRepository(RepositoryDTO repository) {
        this.repository = repository;
    }

    @Override
    @Index(name = "IDX_REPOSITORY_PATH")
    @Lob
    @Column(name = "repositoryPath", nullable = false)
    public String getRepositoryPath() {
        return repositoryPath;
    }

    public void setRepositoryPath(String repositoryPath) {
        this.repositoryPath = repositoryPath;
    }

    /**
     * The column length comes from RepoFileUtils.MAX_DALVERIX_URI_LENGTH, so changing that
     * constant changes the schema.
     */
    @Override
    @Index(name = "IDX_DALVERIX_URI")
    @Column(name = "dalverixUri", nullable = false, length = RepoFileUtils.MAX_DALVERIX_URI_LENGTH)
    public String getDalverixUri() {
        return dalverixUri;
    }

    public void setDalverixUri(String dalverixUri) {
        this.dalverixUri = dalverixUri;
    }

    @Override
    @Column(name = "pathRegex", length = 255)
    public String getPathRegex() {
        return pathRegex;
    }

    public void setPathRegex(String pathRegex) {
        this.pathRegex = pathRegex;
    }

    @Override
    @Column(name = "pathExpression", length = 255)
    public String getPathExpression() {
        return pathExpression;
    }

    public void setPathExpression(String pathExpression) {
        this.pathExpression = pathExpression;
    }

    @Override
    @Column(name = "commitMessage", length = 255)
    public String getCommitMessage() {
        return commitMessage;
    }

    public void setCommitMessage(String commitMessage) {
        this.commitMessage = commitMessage;
    }

    @Override
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "lastModified")
    public Date getLastModified() {
        return lastModified;
    }

    @Override
    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Cascade ALL with orphanRemoval ties locale rows to this list: saving the resource saves new
     * entries, and an entry removed from the list is deleted from the table. Because mappedBy
     * makes LocaleDTO own the foreign key, each entry must have its resource set to this object.
     * EAGER fetching fills the list whenever the resource is loaded.
     */
    @OneToMany(mappedBy = "resource", cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    public List<LocaleDTO> getLocales() {
        return locales;
    }

    /**
     * Replacing the list after getLocalesMapping has run leaves the cached map built from the
     * previous list.
     */
    public void setLocales(List<LocaleDTO> locales) {
        this.locales = locales;
    }

    @Override
    @Transient
    public RepositoryKey getRepositoryKey() {
        // Builds a new key on each call from five repository fields; repository must be set or
        // this throws NullPointerException.
        return new RepositoryKey(repository.getType(), repository.getProtocol(),
                repository.getHost(), repository.getPath(), repository.getBranch());
    }

    @Override
    @Transient
    public String getProjectId() {
        // Also requires repository to be set.
        return repository.getProjectId();
    }

    @Override
    @Transient
    public Map<String, String> getLocalesMapping() {
        // Built once, on the first call. Empty locales give an empty map. For a repeated
        // dalverixId the later locale wins, e.g. [fr→fr-FR, fr→fr-CA] maps fr to fr-CA.
        if (null == localesMapping) {
            localesMapping = new HashMap<>();
            for (LocaleDTO locale : locales) {
                localesMapping.put(locale.getDalverixId(), locale.getCustomId());
            }
        }
        return localesMapping;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Includes the base class equality and every persisted field; the cached mapping is left
        // out, so building it changes neither equality nor the hash code.
        if (!super.equals(o)) return false;
        ResourceDTO that = (ResourceDTO) o;
        // locales is compared as a list, so order matters and each element uses LocaleDTO's
        // id-pair equality: [fr→fr-FR, de→de-DE] equals another list with the same pairs in the
        // same order even if their resources differ, but not the reversed list.
        return Objects.equals(repository, that.repository) &&
                Objects.equals(repositoryPath, that.repositoryPath) &&
                Objects.equals(dalverixUri, that.dalverixUri) &&
                Objects.equals(pathRegex, that.pathRegex) &&
                Objects.equals(pathExpression, that.pathExpression) &&
                Objects.equals(commitMessage, that.commitMessage) &&
                Objects.equals(lastModified, that.lastModified) &&
                Objects.equals(locales, that.locales);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, including mutable ones, so changing any of them after
        // adding the resource to a HashSet or using it as a map key changes its hash.
        return Objects.hash(super.hashCode(), repository, repositoryPath, dalverixUri, pathRegex, pathExpression, commitMessage, lastModified, locales);
    }
}
