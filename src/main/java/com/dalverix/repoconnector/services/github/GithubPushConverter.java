/*
 * Turns a GitHub push webhook into a PushImportRequest. It reads the pushed ref and the
 * repository's clone URL from the JSON body and builds a GIT repository key for that branch. It
 * then hands the key, the request and the parsed body to the inherited helpers, which build and
 * validate the import request.
 */
package com.dalverix.repoconnector.services.github;

import com.dalverix.repoconnector.model.HttpRequestData;
import com.dalverix.repoconnector.model.PushImportRequest;
import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.model.RepositoryType;
import com.dalverix.repoconnector.services.http.converter.AbstractPushConverter;
import com.dalverix.repoconnector.services.http.converter.ConverterException;
import com.dalverix.repoconnector.services.http.converter.UnsupportedConverterException;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class GithubPushConverter extends AbstractPushConverter {

	/**
	 * Full ref name such as refs/heads/feature/x; the branch is everything after
	 * BRANCH_REF_PREFIX.
	 */
	private static final String REF_ATTRIBUTE = "ref";
	private static final String BRANCH_REF_PREFIX = "refs/heads/";

	private static final String REPOSITORY = "repository";
	private static final String CLONE_URL = "clone_url";

	/**
	 * Only requests with context "github" and a body are handled; anything else ends in
	 * UnsupportedConverterException. Malformed JSON, a missing key or a ref that is not a branch
	 * becomes ConverterException.
	 */
	@Override
	public PushImportRequest convert(HttpRequestData request) throws ConverterException {
		if ("github".equals(request.getContext()) && request.getBody() != null) {
			try {
				JSONObject pushData = new JSONObject(request.getBody());
				String ref = pushData.getString(REF_ATTRIBUTE);
				// Tag pushes carry refs/tags/...; only branch pushes are imported.
				if (!ref.startsWith(BRANCH_REF_PREFIX)) {
					throw new ConverterException(request, "Not a branch push: " + ref);
				}
				// getJSONObject and getString throw JSONException when repository or clone_url is
				// absent, and the catch below turns that into ConverterException.
				String url = pushData.getJSONObject(REPOSITORY).getString(CLONE_URL);

				// For example, ref refs/heads/feature/x gives branch feature/x, keeping the
				// slashes inside the branch name.
				RepositoryKey repositoryKey = getRepositoryKey(RepositoryType.GIT, url, ref.substring(BRANCH_REF_PREFIX.length()));
				PushImportRequest push = getPushImportRequest(request, pushData, repositoryKey);
				return validate(request, push);
			} catch (JSONException e) {
				throw new ConverterException(request, e);
			}
		}
		throw new UnsupportedConverterException(request, this);
	}
}
