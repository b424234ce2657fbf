// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.v2.authentication.pto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class AuthenticationRequestPTO
{
    private String userIdentifier;
    private String userSecret;

    @Override
    public String toString()
    {
        return "AuthenticationRequestPTO(userIdentifier=" + userIdentifier + ")";
    }
}
