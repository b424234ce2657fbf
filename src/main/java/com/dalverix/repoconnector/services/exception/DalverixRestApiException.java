/*
 * Checked base exception for a failed API call, holding status, response code, errors and request
 * id. It is built either from a RestApiRuntimeException, copying its values and reading the
 * request id header from its response, or from explicit values supplied by subclasses.
 */
package com.dalverix.repoconnector.services.exception;

import com.dalverix.api.v2.client.exception.RestApiRuntimeException;
import com.dalverix.api.v2.response.Error;
import com.dalverix.api.v2.response.ResponseCode;

import java.util.Collections;
import java.util.List;

public abstract class DalverixRestApiException extends Exception {
    /**
     * Response header read for the request id; also exposed through getRequestIdHeader.
     */
    private static final String REQUEST_ID_HEADER = "X-SL-RequestId";
    private final int statusCode;
    private final ResponseCode responseCode;
    private final List<Error> errors;
    private final String requestId;

    public DalverixRestApiException(String message, RestApiRuntimeException e) {
        super(message, e);

        this.statusCode = e.getStatus();
        this.responseCode = e.getResponseCode();
        this.errors = Collections.unmodifiableList(e.getErrors());
        this.requestId = e.getResponse().getHeaderString(REQUEST_ID_HEADER);
    }

    protected DalverixRestApiException(String message, int statusCode, ResponseCode responseCode, List<Error> errors, String requestId) {
        super(message);

        this.statusCode = statusCode;
        this.responseCode = responseCode;
        // A null list becomes empty, so callers scanning getErrors need no null check.
        this.errors = errors != null ? Collections.unmodifiableList(errors) : Collections.emptyList();
        this.requestId = requestId;
    }

    public static String getRequestIdHeader() {
        return REQUEST_ID_HEADER;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }

    public List<Error> getErrors() {
        return errors;
    }

    public String getRequestId() {
        return requestId;
    }
}
