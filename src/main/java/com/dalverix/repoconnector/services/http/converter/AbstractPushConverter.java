/*
 * Shared helpers for converters that turn an incoming HTTP push notification into a
 * PushImportRequest. A subclass resolves a RepositoryKey from a repository URL and branch through
 * the injected RepositoryFactory, then builds the request with getPushImportRequest, which also
 * looks up the project id for that key. It then passes the request through validate, which rejects
 * one whose repository key is null.
 */
package com.dalverix.repoconnector.services.http.converter;

import com.dalverix.repoconnector.model.HttpRequestData;
import com.dalverix.repoconnector.model.PushImportRequest;
import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.model.RepositoryType;
import com.dalverix.repoconnector.services.vcs.RepositoryFactory;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Basic class for push converters
 */
public abstract class AbstractPushConverter implements PushConverter {
	protected final static String AFTER_REVISION_ATTRIBUTE = "after";
	
	@Autowired
	private RepositoryFactory repositoryFactory;

	/**
	 * Throws rather than returning null, so ConverterComposite treats the payload as not handled
	 * and moves on to its next converter.
	 */
	protected PushImportRequest validate(HttpRequestData requestData, PushImportRequest push) throws ConverterException {
		if (null == push.getRepositoryKey()) throw new ConverterException(requestData, "Incorrect repository");
		return push;
	}

	protected RepositoryKey getRepositoryKey(RepositoryType type, String repositoryUrl, String branch) {
		return repositoryFactory.getKeyFromUrl(type, repositoryUrl, branch);
	}

	protected String getProjectId(RepositoryKey repositoryKey) {
		return repositoryFactory.getProjectData(repositoryKey).getProjectId();
	}

	protected PushImportRequest getPushImportRequest(HttpRequestData request, JSONObject payloadData, RepositoryKey repositoryKey) throws JSONException {
		PushImportRequest push = new PushImportRequest(repositoryKey, getProjectId(repositoryKey), payloadData.getString("after"));
		String resourcesConfig = request.getParameter("resourcesConfig");
		if (resourcesConfig != null) {
			push.setResourcesConfig(resourcesConfig);
		}
		return push;
	}
}
