package com.dalverix.repoconnector.services.persistence;

import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.model.ResourcePersistentData;

import java.util.Date;
import java.util.List;

/**
 * This service maintains resources in persistent storage.
 * 
 *
 */
public interface ResourcePersistenceService {
	ResourcePersistentData findByDalverixUri(String dalverixUri);

	ResourcePersistentData findByRepositoryPath(RepositoryKey repositoryKey, String repositoryPath);

	void remove(RepositoryKey repositoryKey, String repositoryPath);

	/**
	 * Creates or updates the resource found by repository key and path; the Dalverix URI plays no
	 * part in the lookup.
	 */
	void save(ResourcePersistentData resourceData);

	/**
	 * Does nothing when no resource has this URI.
	 */
	void updateLastModified(String dalverixUri, Date lastModified);

	int count(RepositoryKey repositoryKey);

	List<ResourcePersistentData> findAll();

	List<ResourcePersistentData> findAll(RepositoryKey repositoryKey);
}
