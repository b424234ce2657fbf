package com.dalverix.repoconnector.services.persistence;

import com.dalverix.repoconnector.model.RepositoryKey;

import java.util.Date;

/**
 * This service maintains revisions and repositories in persistent storage.
 * 
 *
 */
public interface RevisionPersistenceService {

	/**
	 * Keeps one revision per repository; the update time is set by the service.
	 */
	void save(RepositoryKey repositoryKey, String projectId, String revision);

	/**
	 * Null when no revision has been saved for the key.
	 */
	String lastRevision(RepositoryKey repositoryKey);

	Date lastUpdated(RepositoryKey repositoryKey);

	void remove(RepositoryKey repositoryKey);
}
