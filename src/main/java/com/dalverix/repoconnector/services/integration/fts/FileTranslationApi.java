/*
 * JSON REST client contract for starting translation generation and polling its status within a
 * project. The project id fills the URL path and the request object travels as the JSON body.
 * Extending AutoCloseable lets callers release the client with try-with-resources.
 */
package com.dalverix.repoconnector.services.integration.fts;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

@Produces({"application/json"})
@Consumes({"application/json"})
public interface FileTranslationApi extends AutoCloseable {

    // Starts generation for one file and its listed locales; the reply carries only the start
    // time.
    @POST
    @Path("/files-api/v2/projects/{projectId}/file/generate-translation")
    GenerateTranslationResponse generateTranslation(@PathParam("projectId") String projectId, GenerateTranslationRequest request);

    @POST
    @Path("/files-api/v2/projects/{projectId}/file/generate-translation-status")
    GenerationStatusResponse getGenerationStatus(@PathParam("projectId") String projectId, GenerationStatusRequest request);
}
