/*
 * Turns a beanstalkapp webhook HTTP request into a Git push import request. The JSON body's
 * payload field holds a second JSON document: the changeset URL of its first commit gives the
 * repository URL, and its branch field gives the branch. Requests from another context or without
 * a body are rejected as unsupported, while malformed JSON or missing fields become a
 * ConverterException.
 */
package com.dalverix.repoconnector.services.beanstalkapp;

import com.dalverix.repoconnector.model.HttpRequestData;
import com.dalverix.repoconnector.model.PushImportRequest;
import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.model.RepositoryType;
import com.dalverix.repoconnector.services.http.converter.AbstractPushConverter;
import com.dalverix.repoconnector.services.http.converter.ConverterException;
import com.dalverix.repoconnector.services.http.converter.UnsupportedConverterException;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class BeanstalkappPushConverter extends AbstractPushConverter {

	private static final String BRANCH_ATTRIBUTE = "branch";

	private static final String PAYLOAD = "payload";
	private static final String COMMITS = "commits";
	private static final String CHANGESET_URL = "changeset_url";

	@Override
	public PushImportRequest convert(HttpRequestData request) throws ConverterException {
		if ("beanstalkapp".equals(request.getContext()) && request.getBody() != null) {
			try {
				JSONObject body = new JSONObject(request.getBody());
				String payload = body.getString(PAYLOAD);
				if (null != payload) {
					JSONObject payloadData = new JSONObject(payload);

					JSONArray commits = payloadData.getJSONArray(COMMITS);

					// Only the first commit is read. An empty commits array throws JSONException,
					// which becomes a ConverterException.
					JSONObject commit = commits.getJSONObject(0);
					String url = convertChangesetUrlIntoRepoUrl(commit);

					RepositoryKey repositoryKey = getRepositoryKey(RepositoryType.GIT, url, payloadData.getString(BRANCH_ATTRIBUTE));
					PushImportRequest push = getPushImportRequest(request, payloadData, repositoryKey);
					return validate(request, push);
				}
			} catch (JSONException e) {
				throw new ConverterException(request, e);
			}
		}
		// Reached for another context, a null body or a null payload.
		throw new UnsupportedConverterException(request, this);
	}

	/**
	 * Cuts everything from /changesets/ on, appends .git, then inserts git. before the domain. For
	 * example, team.beanstalkapp.com/app/changesets/1a2b becomes team.beanstalkapp.com/app.git and
	 * then team.git.beanstalkapp.com/app.git.
	 */
	private String convertChangesetUrlIntoRepoUrl(JSONObject commit) throws JSONException {
		return commit.getString(CHANGESET_URL).replaceFirst("/changesets/.*", ".git").replaceFirst("beanstalkapp.com", "git.beanstalkapp.com");
	}

}
