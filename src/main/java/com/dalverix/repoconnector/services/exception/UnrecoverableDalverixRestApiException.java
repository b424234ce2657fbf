/*
 * Marks an API failure as unrecoverable; a single Error becomes status 500, VALIDATION_ERROR, with
 * no request id.
 */
package com.dalverix.repoconnector.services.exception;

import com.dalverix.api.v2.client.exception.RestApiRuntimeException;
import com.dalverix.api.v2.response.Error;
import com.dalverix.api.v2.response.ResponseCode;

import java.util.Collections;

public class UnrecoverableDalverixRestApiException extends DalverixRestApiException
{
    public UnrecoverableDalverixRestApiException(String message, RestApiRuntimeException e)
    {
        super(message, e);
    }

    public UnrecoverableDalverixRestApiException(String message, Error error)
    {
        super(message, 500, ResponseCode.VALIDATION_ERROR, Collections.singletonList(error), null);
    }

}
