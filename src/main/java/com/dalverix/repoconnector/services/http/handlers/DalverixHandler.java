/*
 * Receives translation notifications at GET /dalverix. The fileUri parameter selects a persisted
 * resource, and a translation import is started for the one given locale. Its vote on a request
 * with the "dalverix" context checks the same two parameters against the locale pattern and the
 * persistence store.
 */
package com.dalverix.repoconnector.services.http.handlers;

import com.dalverix.repoconnector.model.ResourcePersistentData;
import com.dalverix.repoconnector.model.TranslationImportRequest;
import com.dalverix.repoconnector.services.ServiceException;
import com.dalverix.repoconnector.services.event.RequestVoteEvent;
import com.dalverix.repoconnector.services.persistence.ResourcePersistenceService;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * Handler for Dalverix callbacks
 */
@Component
@Path("/dalverix")
public class DalverixHandler extends AbstractImportHandler implements ApplicationListener<RequestVoteEvent> {
	@Autowired
	private ResourcePersistenceService persistenceService;
	/**
	 * Read from the dalverix.localePattern property; String.matches requires the whole locale to
	 * match the pattern, not just part of it.
	 */
	@Value("${dalverix.localePattern}")
	private String dalverixLocalePattern;
	
	@GET
	@Produces({MediaType.TEXT_HTML})
	public String receiveNotification(@QueryParam("fileUri") String dalverixUri, @QueryParam("locale") String locale) throws ServiceException {
		ResourcePersistentData resourceData = persistenceService.findByDalverixUri(dalverixUri);
		// Wraps the single locale in a one-element list. The import runs through importData, so it
		// is timed and carries the logging context, and its ServiceException propagates to the
		// caller.
		importData(new TranslationImportRequest(resourceData, List.of(locale), true));
		return "";
	}

	@Override
	public void onApplicationEvent(RequestVoteEvent event) {
		// Votes only for the exact "dalverix" context. It votes yes only when locale is non-blank
		// and matches the pattern, and fileUri is non-blank and names a persisted resource.
		// Otherwise it votes no.
		if ("dalverix".equals(event.getRequestData().getContext())) {
			String dalverixUri = event.getRequestData().getParameter("fileUri");
			String locale = event.getRequestData().getParameter("locale");
			event.vote(
				StringUtils.isNotBlank(locale) && locale.matches(dalverixLocalePattern) &&
				StringUtils.isNotBlank(dalverixUri) && null != persistenceService.findByDalverixUri(dalverixUri)
			);
		}
	}
}
