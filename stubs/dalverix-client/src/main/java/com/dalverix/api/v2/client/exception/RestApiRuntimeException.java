// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.v2.client.exception;

import com.dalverix.api.v2.response.Error;
import com.dalverix.api.v2.response.ResponseCode;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.Response;

/**
 * An API call answered with a non-2xx status. Carries the HTTP status, the API's response code,
 * its errors (key, message, details) and the response itself (headers such as X-SL-RequestId;
 * the body is buffered).
 */
public class RestApiRuntimeException extends RuntimeException
{
    private final int status;
    private final ResponseCode responseCode;
    private final List<Error> errors;
    private final transient Response response;

    public RestApiRuntimeException(final String message, final int status, final ResponseCode responseCode,
                                   final List<Error> errors, final Response response, final Throwable cause)
    {
        super(message, cause);
        this.status = status;
        this.responseCode = responseCode;
        this.errors = errors != null ? errors : Collections.emptyList();
        this.response = response;
    }

    /** The HTTP status code. */
    public int getStatus()
    {
        return status;
    }

    public ResponseCode getResponseCode()
    {
        return responseCode;
    }

    /** Never null; empty when the answer had no error list. */
    public List<Error> getErrors()
    {
        return errors;
    }

    public Response getResponse()
    {
        return response;
    }
}
