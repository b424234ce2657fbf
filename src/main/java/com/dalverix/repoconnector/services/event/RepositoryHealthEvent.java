/*
 * Health event for one repository, named "Repository " plus the key's text, keeping the key for
 * listeners.
 */
package com.dalverix.repoconnector.services.event;

import com.dalverix.repoconnector.model.RepositoryKey;

public class RepositoryHealthEvent extends HealthEvent {
	private static final String NAME = "Repository ";
	private static final long serialVersionUID = 8892990067332703190L;

	private RepositoryKey repositoryKey;

	/**
	 * Passing an error goes through the parent's failing constructor, so isOk returns false.
	 */
	public RepositoryHealthEvent(Object source, RepositoryKey repositoryKey, String error) {
		super(source, NAME + repositoryKey.toString(), error);
		this.repositoryKey = repositoryKey;
	}

	public RepositoryHealthEvent(Object source, RepositoryKey repositoryKey) {
		super(source, NAME + repositoryKey.toString());
		this.repositoryKey = repositoryKey;
	}

	public RepositoryKey getRepositoryKey() {
		return repositoryKey;
	}
	

}
