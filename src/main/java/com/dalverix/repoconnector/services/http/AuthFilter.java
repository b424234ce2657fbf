/*
 * Vets each incoming request before Jersey matches it to a resource. It buffers the body and wraps
 * path, query parameters, headers and body into a request record. It then publishes a vote event
 * through Spring; the request goes on only if some listener marked the event voted, and otherwise
 * gets 401. Requests to a VCS webhook path get a push-specific event with the converted payload,
 * and their URI is rewritten to the push path. A fixed set of documentation and icon paths is
 * refused first.
 */
package com.dalverix.repoconnector.services.http;

import com.dalverix.repoconnector.model.HttpRequestData;
import com.dalverix.repoconnector.services.ConfigurationException;
import com.dalverix.repoconnector.services.event.PushRequestVoteEvent;
import com.dalverix.repoconnector.services.event.RequestVoteEvent;
import com.dalverix.repoconnector.services.http.converter.ConverterException;
import com.dalverix.repoconnector.services.http.converter.PushConverter;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.PreMatching;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Filters out unauthorised requests, letting a request through only if a listener votes for it
 */
@Component
@Provider
@PreMatching
public class AuthFilter implements ContainerRequestFilter {
    private static Logger logger = LoggerFactory.getLogger(AuthFilter.class);

    @Autowired
    private ApplicationEventPublisher eventPublisher;
    /**
     * Used only for VCS webhook paths, to turn the request record into the push payload carried by
     * the event.
     */
    @Autowired
    @Qualifier("compositeConverter")
    private PushConverter pushConverter;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // The decoded path relative to the base URI, without a leading slash, such as "github" or
        // "favicon.ico", which is why the comparisons below use bare names.
        String path = requestContext.getUriInfo().getPath(true);
        if (logger.isTraceEnabled()) {
            logger.trace("Request {} is receiving", path);
        }
        // API docs and favicon requests are always rejected
        if ("application.wadl".equals(path) || "application.wadl/xsd0.xsd".equals(path) || "favicon.ico".equals(path)) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        // extractBody consumes the entity stream and puts a fresh copy back, so it must run before
        // anything else reads the body.
        HttpRequestData requestData = new HttpRequestData(path,
                requestContext.getUriInfo().getQueryParameters(), requestContext.getHeaders(), extractBody(requestContext));
        RequestVoteEvent requestEvent = getRequestVoteEvent(requestContext, path, requestData);
        eventPublisher.publishEvent(requestEvent);
        // The flag is read right after publishEvent returns, so listeners must have cast their
        // votes by then; no vote at all means 401.
        if (!requestEvent.isVoted()) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Request {} is accepted", path);
        }
    }

    private RequestVoteEvent getRequestVoteEvent(ContainerRequestContext request, String path, HttpRequestData requestData) {
        RequestVoteEvent requestEvent;
        // Only exact matches count: "github/extra" falls through to a plain vote event.
        if (HTTPAttributes.VCS_CONTEXTS.contains(path)) {
            try {
                // The upper-cased path picks the Source constant, so each entry of VCS_CONTEXTS
                // needs an enum constant of that name.
                requestEvent = new PushRequestVoteEvent(this, requestData, pushConverter.convert(requestData),
                        PushRequestVoteEvent.Source.valueOf(path.toUpperCase()));
            } catch (ConverterException | ConfigurationException e) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Push request {} payload error", path, e);
                }
                // A push payload that cannot be converted, or that names a repository not
                // configured here, is answered as unauthorized rather than as a bad request.
                throw new WebApplicationException(Response.Status.UNAUTHORIZED);
            }

            // Rewritten only after conversion succeeded. Setting the request URI is allowed
            // because this filter is pre-matching, and it makes Jersey route the request to the
            // push resource.
            changeRequestContext(request);
        } else {
            requestEvent = new RequestVoteEvent(this, requestData);

        }
        return requestEvent;
    }

    private void changeRequestContext(ContainerRequestContext request) {
        String oldRequestUri = request.getUriInfo().getRequestUri().toString();
        int index = oldRequestUri.indexOf("?");
        String requestUri = request.getUriInfo().getBaseUri() + HTTPAttributes.PUSH_CONTEXT
                + (-1 == index ? "" : oldRequestUri.substring(index));
        request.setRequestUri(URI.create(requestUri));
    }

    /**
     * Reads the whole body into memory, decodes it as UTF-8 and returns it; a missing stream or
     * empty body gives "". The same bytes are put back as a new stream so resource methods can
     * still read them. A read failure becomes a 500 response.
     */
    private String extractBody(ContainerRequestContext request) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = request.getEntityStream();

        StringBuilder b = new StringBuilder();
        try {
            // The stream is read to its end, also when none of the body has arrived yet.
            if (in != null) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }

                byte[] entity = out.toByteArray();
                if (entity.length > 0) {
                    b.append(new String(entity, StandardCharsets.UTF_8));
                }
                request.setEntityStream(new ByteArrayInputStream(entity));
            }
        } catch (IOException ex) {
            throw new WebApplicationException(ex, Response.Status.INTERNAL_SERVER_ERROR);
        }
        return b.toString();
    }

}
