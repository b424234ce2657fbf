/*
 * Marks an API failure as recoverable; a single Error becomes status 400, VALIDATION_ERROR, with
 * no request id.
 */
package com.dalverix.repoconnector.services.exception;

import com.dalverix.api.v2.client.exception.RestApiRuntimeException;
import com.dalverix.api.v2.response.Error;
import com.dalverix.api.v2.response.ResponseCode;

import java.util.Collections;

public class RecoverableDalverixRestApiException extends DalverixRestApiException
{
    public RecoverableDalverixRestApiException(String message, RestApiRuntimeException e)
    {
        super(message, e);
    }

    public RecoverableDalverixRestApiException(String message, Error error)
    {
        super(message, 400, ResponseCode.VALIDATION_ERROR, Collections.singletonList(error), null);
    }

}
