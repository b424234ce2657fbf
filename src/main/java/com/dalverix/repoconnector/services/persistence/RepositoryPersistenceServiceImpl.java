/*
 * Spring service that reads repository rows through the inherited Dao and deletes the single row
 * that findRepository matches. Reads run in read-only transactions and the delete runs in a
 * writable one.
 */
package com.dalverix.repoconnector.services.persistence;

import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.services.persistence.dto.RepositoryDTO;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RepositoryPersistenceServiceImpl extends AbstractPersistenceService implements RepositoryPersistenceService {

	@Override
	@Transactional(readOnly = true)
	public List<RepositoryDTO> findAll() {
		return getDao().search(RepositoryDTO.class, (root, cb) -> cb.createQuery(RepositoryDTO.class).distinct(true));
	}

	@Override
	@Transactional(readOnly = true)
	public List<RepositoryDTO> findAll(final RepositoryKey repositoryKey) {
		return getDao().search(RepositoryDTO.class, (root, cb) -> {
			final JpaCriteriaQuery<RepositoryDTO> query = cb.createQuery(RepositoryDTO.class);
			// Unlike findRepository, branch is not compared here, so rows for every branch with
			// the same type, host and path are returned.
			query.where(
					cb.and(cb.equal(root.get("type"), repositoryKey.getType()),
							cb.equal(root.get("host"), repositoryKey.getHost()),
							cb.equal(root.get("path"), repositoryKey.getPath())));
			return query;
		});
	}

	@Override
	@Transactional(readOnly = false)
	public void remove(final RepositoryKey repositoryKey) {
		// Uses the full match including branch, so only that branch's row is deleted; when nothing
		// matches, the call does nothing.
		final RepositoryDTO repositoryDTO = findRepository(repositoryKey);
		if (repositoryDTO != null) {
			getDao().delete(repositoryDTO);
		}
	}

}
