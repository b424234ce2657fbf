// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.locales.v2;

import com.dalverix.api.locales.v2.pto.LocaleInfoPTO;
import com.dalverix.api.v2.response.ListResponse;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/** The locales the API knows. */
@Produces(MediaType.APPLICATION_JSON)
public interface LocalesApi
{
    /** The given locales, or all of them when localeIds is null or empty. */
    @GET
    @Path("/locales-api/v2/dictionary/locales")
    ListResponse<LocaleInfoPTO> getLocalesAsDictionary(@QueryParam("localeIds") List<String> localeIds);
}
