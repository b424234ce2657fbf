// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.v2.response;

import lombok.ToString;

/** The data of a successful call that answers nothing but its success. */
@ToString
public class EmptyResponse
{
}
