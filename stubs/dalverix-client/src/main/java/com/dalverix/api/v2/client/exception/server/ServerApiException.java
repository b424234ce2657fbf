// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.v2.client.exception.server;

import com.dalverix.api.v2.client.exception.RestApiRuntimeException;
import com.dalverix.api.v2.response.Error;
import com.dalverix.api.v2.response.ResponseCode;

import java.util.List;

import javax.ws.rs.core.Response;

/** HTTP 5xx: the API failed; worth retrying. */
public class ServerApiException extends RestApiRuntimeException
{
    public ServerApiException(final String message, final int status, final ResponseCode responseCode,
                              final List<Error> errors, final Response response, final Throwable cause)
    {
        super(message, status, responseCode, errors, response, cause);
    }
}
