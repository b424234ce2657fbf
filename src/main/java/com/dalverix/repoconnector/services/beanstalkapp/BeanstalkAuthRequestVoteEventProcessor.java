package com.dalverix.repoconnector.services.beanstalkapp;

import com.dalverix.repoconnector.services.event.PushRequestVoteEvent;
import com.typesafe.config.Config;

import org.springframework.stereotype.Component;

@Component
public class BeanstalkAuthRequestVoteEventProcessor extends AbstractAuthRequestVoteEventProcessor {

	static final String PROJECT_USER_IDENTIFIER_CONFIG_PATH = "userIdentifier";

	@Override
	protected boolean isSupported(PushRequestVoteEvent pushRequestVoteEvent) {
		return pushRequestVoteEvent.getSource() == PushRequestVoteEvent.Source.BEANSTALKAPP;
	}

	/**
	 * True only when the request's userIdentifier parameter equals dalverixProject.userIdentifier
	 * in the matching config. A missing parameter gives false; a missing config path throws
	 * ConfigException.
	 */
	@Override
	protected boolean isVote(PushRequestVoteEvent pushRequestVoteEvent, Config repositoryConfig) {
		String userIdentifierParameter = pushRequestVoteEvent.getRequestData().getParameter("userIdentifier");
		return repositoryConfig.getConfig(PROJECT_CONFIG_PATH).getString(PROJECT_USER_IDENTIFIER_CONFIG_PATH).equals(userIdentifierParameter);
	}
}
