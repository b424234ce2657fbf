/*
 * Git protocol handler that turns beanstalkapp SSH clone URLs into SSH repository keys. It returns
 * null for other types or URLs and never reports itself applicable to authentication data.
 */
package com.dalverix.repoconnector.services.beanstalkapp;

import com.google.code.regexp.Pattern;
import com.dalverix.repoconnector.model.AuthenticationData;
import com.dalverix.repoconnector.model.ProtocolType;
import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.model.RepositoryType;
import com.dalverix.repoconnector.services.vcs.git.GitRepositoryProtocol;

import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;

@Component("beanstalkappSSHProtocol")
public class BeanstalkappSSHProtocol extends GitRepositoryProtocol {

	/**
	 * SSH URL on a beanstalkapp.com host, capturing host and repository path.
	 */
	private static final Pattern URL_PATTERN = Pattern.compile("^[^@]*@(?<host>[^:]*beanstalkapp\\.com):/?(?<path>.*)$");

	@Override
	public RepositoryKey getKeyFromUrl(RepositoryType type, String repositoryUrl, String branch) {
		RepositoryKey key = null;
		if (RepositoryType.GIT.equals(type)) {
			Triple<String, String, String> keyData = getKeyByPattern(URL_PATTERN, repositoryUrl);
			if (null != keyData) {
				String host = keyData.getMiddle();
				int index = host.indexOf(".");
				String path = keyData.getRight();
				if (-1 != index && path.startsWith(host.substring(0, index))) {
					key = new RepositoryKey(RepositoryType.GIT, ProtocolType.SSH, host, path.substring(index + 1), branch);
				}
			}
		}
		return key;
	}

	@Override
	public boolean isApplicable(RepositoryKey key, AuthenticationData data) {
		return false;
	}

}
