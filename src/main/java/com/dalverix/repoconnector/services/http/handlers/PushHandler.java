/*
 * Accepts POST /push notifications and copies the raw request into an HttpRequestData. The
 * composite converter turns that into a PushImportRequest, which is then handed to importData.
 */
package com.dalverix.repoconnector.services.http.handlers;

import com.dalverix.repoconnector.model.HttpRequestData;
import com.dalverix.repoconnector.model.PushImportRequest;
import com.dalverix.repoconnector.services.ServiceException;
import com.dalverix.repoconnector.services.http.converter.PushConverter;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import org.glassfish.jersey.server.ContainerRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Handler for push notifications
 */
@Component
@Path("/push")
public class PushHandler extends AbstractImportHandler {
	@Autowired
	@Qualifier("compositeConverter")
	private PushConverter pushConverter;
	
	/**
	 * JAX-RS POST method. Reads server http request and redirects them to queue
	 * 
	 * @param request ContainerRequest object
	 * @return string
	 * @throws ServiceException
	 */
	@POST
	@Produces({MediaType.TEXT_HTML})
	public String receivePush(@Context ContainerRequest request) throws ServiceException {
		// The path is taken decoded, and readEntity reads the body as one string so that
		// converters can parse the payload themselves.
		HttpRequestData requestData = new HttpRequestData(
			request.getPath(true),
			request.getUriInfo().getQueryParameters(),
			request.getHeaders(),
			request.readEntity(String.class)
		);
		// Any ConverterException, including the unsupported case, leaves this method before
		// importData runs. The composite returns a thread-cached result when the request context
		// is exactly "push" and runs its converters otherwise.
		PushImportRequest commitData = pushConverter.convert(requestData);
		importData(commitData);
		return "";
	}
}
