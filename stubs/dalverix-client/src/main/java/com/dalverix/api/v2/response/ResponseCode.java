// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.v2.response;

/** The "code" of the API's response envelope. */
public enum ResponseCode
{
    SUCCESS,
    VALIDATION_ERROR,
    AUTHENTICATION_ERROR,
    AUTHORIZATION_ERROR,
    NOT_FOUND,
    RESOURCE_LOCKED,
    TOO_MANY_REQUESTS,
    GENERAL_ERROR;

    /** The constant of that name, or null for null and unknown names. */
    public static ResponseCode fromName(final String name)
    {
        if (name == null)
        {
            return null;
        }
        for (ResponseCode code : values())
        {
            if (code.name().equalsIgnoreCase(name))
            {
                return code;
            }
        }
        return null;
    }

    /** The code an error answer without a readable envelope stands for. */
    public static ResponseCode forHttpStatus(final int status)
    {
        if (status >= 200 && status < 300)
        {
            return SUCCESS;
        }
        switch (status)
        {
            case 400:
                return VALIDATION_ERROR;
            case 401:
                return AUTHENTICATION_ERROR;
            case 403:
                return AUTHORIZATION_ERROR;
            case 404:
                return NOT_FOUND;
            case 423:
                return RESOURCE_LOCKED;
            case 429:
                return TOO_MANY_REQUESTS;
            default:
                return GENERAL_ERROR;
        }
    }
}
