// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.v2.client.internal;

import com.dalverix.api.v2.client.exception.RestApiRuntimeException;
import com.dalverix.api.v2.client.exception.client.ResourceLockedErrorException;
import com.dalverix.api.v2.client.exception.client.TooManyRequestsException;
import com.dalverix.api.v2.client.exception.server.ServerApiException;
import com.dalverix.api.v2.response.Error;
import com.dalverix.api.v2.response.ResponseCode;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

/**
 * Turns a non-2xx answer into the matching exception. The body is expected as
 * {"response": {"code": "VALIDATION_ERROR", "errors": [{"key": "...", "message": "...", "details": {...}}]}};
 * anything else still gives an exception, with a response code derived from the HTTP status.
 */
public final class ErrorResponses
{
    public static final String REQUEST_ID_HEADER = "X-SL-RequestId";

    private ErrorResponses()
    {
    }

    public static RestApiRuntimeException toException(final String call, final Response response, final Throwable cause)
    {
        final int status = response.getStatus();
        String body = null;
        try
        {
            if (response.hasEntity())
            {
                body = response.readEntity(String.class);
            }
        }
        catch (RuntimeException e)
        {
            // An unreadable body leaves the error list empty.
        }

        ResponseCode code = null;
        final List<Error> errors = new ArrayList<>();
        if (body != null && !body.isBlank())
        {
            try
            {
                final JsonNode envelope = ObjectMapperResolver.MAPPER.readTree(body).path("response");
                code = ResponseCode.fromName(envelope.path("code").asText(null));
                for (JsonNode node : envelope.path("errors"))
                {
                    Map<String, Object> details = null;
                    if (node.path("details").isObject())
                    {
                        details = ObjectMapperResolver.MAPPER.convertValue(node.get("details"), LinkedHashMap.class);
                    }
                    errors.add(new Error(node.path("key").asText(null), node.path("message").asText(null), details));
                }
            }
            catch (Exception e)
            {
                // Not the API's error format (e.g. a proxy's HTML page): status-derived code, no errors.
            }
        }
        if (code == null)
        {
            code = ResponseCode.forHttpStatus(status);
        }

        final String summary = errors.isEmpty()
                ? (body == null ? "" : ": " + abbreviate(body))
                : ": " + errors.stream().map(e -> e.getKey() + " - " + e.getMessage()).collect(Collectors.joining("; "));
        final String message = String.format("%s failed with HTTP %d %s, requestId=%s%s", call, status, code,
                                             response.getHeaderString(REQUEST_ID_HEADER), summary);
        final List<Error> list = Collections.unmodifiableList(errors);
        if (status == 423)
        {
            return new ResourceLockedErrorException(message, status, code, list, response, cause);
        }
        if (status == 429)
        {
            return new TooManyRequestsException(message, status, code, list, response, cause);
        }
        if (status >= 500)
        {
            return new ServerApiException(message, status, code, list, response, cause);
        }
        return new RestApiRuntimeException(message, status, code, list, response, cause);
    }

    private static String abbreviate(final String body)
    {
        final String oneLine = body.replaceAll("\\s+", " ").trim();
        return oneLine.length() > 300 ? oneLine.substring(0, 300) + "..." : oneLine;
    }
}
