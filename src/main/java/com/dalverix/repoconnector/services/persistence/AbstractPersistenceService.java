/*
 * Shared base for the persistence services: it holds the injected Dao and looks up or lazily
 * creates repository rows by repository key. Subclasses reach the Dao through getDao.
 * findOrCreateRepository calls findRepository first, so a repository row is inserted only when no
 * row matches on type, host, path and branch.
 */
package com.dalverix.repoconnector.services.persistence;

import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.services.persistence.dao.Dao;
import com.dalverix.repoconnector.services.persistence.dto.RepositoryDTO;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This is a base service class from which other persistence services can inherit.
 * 
 *
 */
public abstract class AbstractPersistenceService {

	@Autowired
	private Dao dao;

	protected Dao getDao() {
		return dao;
	}

	/**
	 * Matches on type, host, path and branch only, so two keys that differ only in protocol find
	 * the same row; a null result is what findOrCreateRepository takes as not found.
	 */
	protected RepositoryDTO findRepository(final RepositoryKey repositoryKey) {
		return dao.searchSingle(RepositoryDTO.class, (root, cb) -> {
			final JpaCriteriaQuery<RepositoryDTO> query = cb.createQuery(RepositoryDTO.class);
			query.where(
					cb.and(cb.equal(root.get("type"), repositoryKey.getType()),
							cb.equal(root.get("host"), repositoryKey.getHost()),
							cb.equal(root.get("path"), repositoryKey.getPath()),
							cb.equal(root.get("branch"), repositoryKey.getBranch())));
			return query;
		});
	}

	protected RepositoryDTO findOrCreateRepository(final RepositoryKey repositoryKey, final String projectId) {
		RepositoryDTO repository = findRepository(repositoryKey);
		if (null == repository) {
			repository = new RepositoryDTO();
			repository.setType(repositoryKey.getType());
			repository.setProtocol(repositoryKey.getProtocol());
			repository.setHost(repositoryKey.getHost());
			repository.setPath(repositoryKey.getPath());
			repository.setBranch(repositoryKey.getBranch());
			repository.setProjectId(projectId);
			// Keeps the object returned by the Dao save rather than the local instance built
			// above.
			repository = dao.save(repository);
		}
		return repository;
	}

}
