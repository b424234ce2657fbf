// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.v2.authentication;

import com.dalverix.api.v2.authentication.pto.AuthenticationRequestPTO;
import com.dalverix.api.v2.authentication.pto.AuthenticationResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/** Sign-in: exchanges a user identifier and token secret for an access token. */
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface AuthenticationApi
{
    @POST
    @Path("/auth-api/v2/authenticate")
    AuthenticationResponse authenticate(AuthenticationRequestPTO request);
}
