/*
 * Contract for reading stored repository rows, either all of them or those selected by a
 * repository key, and for removing one by key.
 */
package com.dalverix.repoconnector.services.persistence;

import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.services.persistence.dto.RepositoryDTO;

import java.util.List;

/**
 * This service maintains repositories in persistent storage.
 * 
 *
 */
public interface RepositoryPersistenceService {

	List<RepositoryDTO> findAll();

	List<RepositoryDTO> findAll(final RepositoryKey repositoryKey);

	void remove(final RepositoryKey repositoryKey);

}
