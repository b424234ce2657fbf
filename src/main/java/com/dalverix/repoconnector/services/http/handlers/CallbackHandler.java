package com.dalverix.repoconnector.services.http.handlers;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.springframework.stereotype.Component;

@Component
@Path("/callback")
public class CallbackHandler {
	/**
	 * The page closes its own browser window as soon as it loads.
	 */
	private static final String CALLBACK_RESPONSE_PAGE = "<!DOCTYPE html><html><body onload=\"window.close();\"/></html>";
	
	@GET
	@Produces({MediaType.TEXT_HTML})
	@Consumes({MediaType.TEXT_HTML})
	public String getResponse(@QueryParam("code") String code) {
		return CALLBACK_RESPONSE_PAGE;
	}
}
