/*
 * Keeps one revision row per repository key, joined to its repository row, which records the last
 * revision string and when it was stored. save updates the row that findRevision finds, or creates
 * one, and through findOrCreateRepository also creates the repository row if needed. lastRevision
 * and lastUpdated return null when no row matches. remove deletes only the revision row.
 */
package com.dalverix.repoconnector.services.persistence;

import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.services.persistence.dto.RepositoryDTO;
import com.dalverix.repoconnector.services.persistence.dto.RevisionDTO;

import jakarta.persistence.criteria.Join;

import java.util.Date;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RevisionPersistenceServiceImpl extends AbstractPersistenceService implements RevisionPersistenceService {

	@Override
	@Transactional(readOnly = false)
	public void save(final RepositoryKey repositoryKey, final String projectId, final String revision) {
		RevisionDTO revisionDto = findRevision(repositoryKey);
		if (null == revisionDto) {
			// projectId matters only if the repository row has to be created; an existing
			// repository keeps its stored project id.
			RepositoryDTO repository = findOrCreateRepository(repositoryKey, projectId);
			revisionDto = new RevisionDTO();
			revisionDto.setRepository(repository);
		}
		revisionDto.setRevision(revision);
		// The timestamp is the moment of saving, not a value from the caller; lastUpdated returns
		// it later.
		revisionDto.setUpdated(new Date());
		getDao().save(revisionDto);
	}

	@Override
	@Transactional(readOnly = true)
	public String lastRevision(final RepositoryKey repositoryKey) {
		final RevisionDTO revisionDto = findRevision(repositoryKey);
		return null == revisionDto ? null : revisionDto.getRevision();
	}

	@Override
	@Transactional(readOnly = true)
	public Date lastUpdated(final RepositoryKey repositoryKey) {
		final RevisionDTO revisionDto = findRevision(repositoryKey);
		return null == revisionDto ? null : revisionDto.getUpdated();
	}

	@Override
	@Transactional(readOnly = false)
	public void remove(final RepositoryKey repositoryKey) {
		final RevisionDTO revisionDto = findRevision(repositoryKey);
		if (revisionDto != null) {
			// Only the revision row is deleted here; the repository row stays until
			// RepositoryPersistenceService.remove deletes it.
			getDao().delete(revisionDto);
		}
	}

	private RevisionDTO findRevision(final RepositoryKey repositoryKey) {
		return getDao().searchSingle(RevisionDTO.class, (root, cb) -> {
			// Joins to the repository and compares type, host, path and branch; protocol is not
			// compared.
			final Join<RevisionDTO, RepositoryDTO> repositoryJoin = root.join("repository");
			final JpaCriteriaQuery<RevisionDTO> query = cb.createQuery(RevisionDTO.class);
			query.where(
					cb.and(cb.equal(repositoryJoin.get("type"), repositoryKey.getType()),
							cb.equal(repositoryJoin.get("host"), repositoryKey.getHost()),
							cb.equal(repositoryJoin.get("path"), repositoryKey.getPath()),
							cb.equal(repositoryJoin.get("branch"), repositoryKey.getBranch())));
			return query;
		});
	}

}
