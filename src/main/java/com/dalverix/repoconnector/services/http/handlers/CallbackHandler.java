/*
 * Serves GET /callback with a page that closes its browser window as soon as it loads, and votes
 * yes for any request context that begins with "callback".
 */
package com.dalverix.repoconnector.services.http.handlers;

import com.dalverix.repoconnector.services.event.RequestVoteEvent;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
@Path("/callback")
public class CallbackHandler implements ApplicationListener<RequestVoteEvent> {
	private static final String CALLBACK_RESPONSE_PAGE = "<!DOCTYPE html><html><body onload=\"window.close();\"/></html>";
	
	@GET
	@Produces({MediaType.TEXT_HTML})
	@Consumes({MediaType.TEXT_HTML})
	public String getResponse(@QueryParam("code") String code) {
		return CALLBACK_RESPONSE_PAGE;
	}

	@Override
	public void onApplicationEvent(RequestVoteEvent event) {
		// Prefix match: "callback" and "callback/anything" both get a yes; other contexts get no
		// vote at all rather than a no.
		if (event.getRequestData().getContext().startsWith("callback")) {
			event.vote(true);
		}
	}
}
