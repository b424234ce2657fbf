// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.v2.client.auth;

import com.dalverix.api.v2.authentication.AuthenticationApi;
import com.dalverix.api.v2.authentication.pto.AuthenticationRequestPTO;
import com.dalverix.api.v2.authentication.pto.AuthenticationResponse;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Signs in with a user identifier and token secret and keeps the access token until shortly
 * before it expires (or until the API rejects it), then signs in again. Thread-safe.
 */
public class Authenticator
{
    /** A token is renewed this long before its announced expiry. */
    static final long EXPIRY_MARGIN_MILLIS = 30_000L;

    private final String userIdentifier;
    private final String tokenSecret;
    private final AuthenticationApi authenticationApi;

    private String accessToken;
    private long expiresAtMillis;

    public Authenticator(final String userIdentifier, final String tokenSecret, final AuthenticationApi authenticationApi)
    {
        this.userIdentifier = userIdentifier;
        this.tokenSecret = tokenSecret;
        this.authenticationApi = Objects.requireNonNull(authenticationApi, "authenticationApi");
    }

    /** A valid access token, signing in first when there is none or it is about to expire. */
    public synchronized String getAccessToken()
    {
        if (accessToken == null || System.currentTimeMillis() >= expiresAtMillis - EXPIRY_MARGIN_MILLIS)
        {
            final AuthenticationResponse response = authenticationApi.authenticate(new AuthenticationRequestPTO(userIdentifier, tokenSecret));
            if (response == null || StringUtils.isBlank(response.getAccessToken()))
            {
                throw new IllegalStateException("Authentication answered no access token for user " + userIdentifier);
            }
            accessToken = response.getAccessToken();
            expiresAtMillis = System.currentTimeMillis() + Math.max(0L, response.getExpiresIn()) * 1000L;
        }
        return accessToken;
    }

    /** Forgets the token, so the next call signs in again. */
    public synchronized void invalidate()
    {
        accessToken = null;
        expiresAtMillis = 0L;
    }

    public String getUserIdentifier()
    {
        return userIdentifier;
    }
}
