/*
 * Listens for push request vote events and handles only those whose source a subclass supports.
 * For each such event it builds a key from every entry in the repositories config list and
 * compares it with the event's repository key. Every matching entry casts one vote, and the
 * subclass decides its value, so duplicate entries for one repository vote more than once.
 */
package com.dalverix.repoconnector.services.beanstalkapp;

import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.model.RepositoryType;
import com.dalverix.repoconnector.services.SystemProperties;
import com.dalverix.repoconnector.services.event.PushRequestVoteEvent;
import com.dalverix.repoconnector.services.vcs.RepositoryFactory;
import com.typesafe.config.Config;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;

/**
 * Checks the repository key and the user request data and vote.
 */
public abstract class AbstractAuthRequestVoteEventProcessor implements ApplicationListener<PushRequestVoteEvent> {

	/**
	 * Keys inside each repositories entry: type must name a RepositoryType constant and url holds
	 * a repository URL. dalverixProject is a nested block that subclasses read.
	 */
	public static final String REPOSITORY_TYPE_CONFIG_PATH = "type";
	public static final String REPOSITORY_URL_CONFIG_PATH = "url";
	public static final String PROJECT_CONFIG_PATH = "dalverixProject";

	@Autowired
	private RepositoryFactory repositoryFactory;

	@Autowired
	private Config configuration;

	@Override
	public void onApplicationEvent(PushRequestVoteEvent pushRequestVoteEvent) {

		if (isSupported(pushRequestVoteEvent)) {
			validate(pushRequestVoteEvent);
		}
	}

	private void validate(PushRequestVoteEvent pushRequestVoteEvent) {
		List<? extends Config> repositoriesConfig = configuration.getConfigList(SystemProperties.REPOSITORIES_CONFIG_PATH);
		for (Config repositoryConfig : repositoriesConfig) {
			// valueOf is case-sensitive and throws IllegalArgumentException for an unknown type,
			// so no later entry is checked.
			RepositoryType type = RepositoryType.valueOf(repositoryConfig.getString(REPOSITORY_TYPE_CONFIG_PATH));
			RepositoryKey repositoryKey = repositoryFactory.getKeyFromUrl(type, repositoryConfig.getString(REPOSITORY_URL_CONFIG_PATH), null);
			if (repositoryKey.equals(pushRequestVoteEvent.getPushData().getRepositoryKey())) {
				// Each matching entry adds one vote. If no entry matches, this listener gives the
				// event no vote.
				pushRequestVoteEvent.vote(isVote(pushRequestVoteEvent, repositoryConfig));
			}
		}
	}

	/**
	 * decides the vote for a request matching the configured repository
	 */
	protected abstract boolean isVote(PushRequestVoteEvent pushRequestVoteEvent, Config repositoryConfig);

	/**
	 * check if vote can be done with this source type
	 */
	protected abstract boolean isSupported(PushRequestVoteEvent pushRequestVoteEvent);

}
