// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.v2.client.exception.client;

import com.dalverix.api.v2.client.exception.RestApiRuntimeException;
import com.dalverix.api.v2.response.Error;
import com.dalverix.api.v2.response.ResponseCode;

import java.util.List;

import javax.ws.rs.core.Response;

/** HTTP 429 (Too Many Requests): the API throttled the caller; worth retrying. */
public class TooManyRequestsException extends RestApiRuntimeException
{
    public TooManyRequestsException(final String message, final int status, final ResponseCode responseCode,
                                    final List<Error> errors, final Response response, final Throwable cause)
    {
        super(message, status, responseCode, errors, response, cause);
    }
}
