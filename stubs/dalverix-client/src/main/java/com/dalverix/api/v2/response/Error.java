// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.v2.response;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/** One error of a failed call: a stable key (e.g. file.not.found), a message and optional details. */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class Error
{
    private String key;
    private String message;
    private Map<String, Object> details;

    public Error(final String key, final String message)
    {
        this(key, message, null);
    }
}
