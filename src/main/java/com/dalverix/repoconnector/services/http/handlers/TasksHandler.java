/*
 * Exposes maintenance tasks over GET /tasks: one triggers a translation status check, and one
 * triggers a poll import for every known repository. Both report failure as HTTP 500 with a text
 * body instead of throwing. The handler votes yes for any request context beginning with "tasks".
 */
package com.dalverix.repoconnector.services.http.handlers;

import com.dalverix.repoconnector.model.ImportRequest;
import com.dalverix.repoconnector.model.PollImportRequest;
import com.dalverix.repoconnector.model.ProjectData;
import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.services.ServiceException;
import com.dalverix.repoconnector.services.event.RequestVoteEvent;
import com.dalverix.repoconnector.services.importer.Importer;
import com.dalverix.repoconnector.services.scheduler.TranslationStatusChecker;
import com.dalverix.repoconnector.services.vcs.data.RepositoryDataProvider;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
@Path("/tasks")
public class TasksHandler implements ApplicationListener<RequestVoteEvent> {

    private static Logger logger = LoggerFactory.getLogger(TasksHandler.class);

    private TranslationStatusChecker translationStatusChecker;
    private RepositoryDataProvider repositoryDataProvider;
    private Importer<ImportRequest> importer;

    /**
     * Uses constructor injection; the importer carries the same proxyImporter qualifier that
     * AbstractImportHandler uses, but this class does not extend it and so gets no timer.
     */
    @Autowired
    public TasksHandler(TranslationStatusChecker translationStatusChecker,
                        RepositoryDataProvider repositoryDataProvider,
                        @Qualifier("proxyImporter") Importer<ImportRequest> importer) {
        this.translationStatusChecker = translationStatusChecker;
        this.repositoryDataProvider = repositoryDataProvider;
        this.importer = importer;
    }

    @GET
    @Path("/update-translation-progress")
    public Response updateTranslationProgress() {
        // Any exception from checkStatus, checked or not, becomes a 500 whose body is the
        // exception message; success returns 200 with "OK".
        try {
            logger.info("Triggering check status task...");
            translationStatusChecker.checkStatus();
            logger.info("Check status task triggered");
        } catch (Exception e) {
            logger.error("Triggering check status task failed", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(e.getMessage()).build();
        }

        return Response.status(Response.Status.OK)
                .entity("OK").build();
    }

    @GET
    @Path("/pull-all-repositories")
    public Response pullRepositories() {
        final StringBuilder failedResponse = new StringBuilder();
        Response.Status status = Response.Status.OK;
        // Each repository is tried in turn, and a failure does not stop the loop, so later
        // repositories are still polled.
        for (RepositoryKey repositoryKey: repositoryDataProvider.getRepositoryKeys()) {
            // Project data is looked up outside the try, so only a ServiceException raised inside
            // the try is collected below.
            ProjectData projectData = repositoryDataProvider.getProjectData(repositoryKey);
            try {
                PollImportRequest importRequest = new PollImportRequest(repositoryKey, projectData.getProjectId());
                MDC.put("projectId",importRequest.getProjectId());
                MDC.put("repositoryKey",importRequest.getRepositoryKey().toString());
                MDC.put("type",importRequest.getImportType().toString());

                logger.info("Triggering polling repository...");
                importer.importData(importRequest);
                logger.info("Polling repository triggered");
            } catch (ServiceException e) {
                logger.error("Triggering polling repository failed", e);
                failedResponse.append("\n\n")
                        .append(String.format("Failed to trigger polling for project %s and repository %s", projectData.getProjectId(), repositoryKey));
                status = Response.Status.INTERNAL_SERVER_ERROR;
            } finally {
                // Cleared after every repository, so one repository's tags never appear on the
                // next one's log lines.
                MDC.clear();
            }
        }

        // "OK" only when no repository failed; otherwise the body is the collected failure lines.
        return Response.status(status).entity(status == Response.Status.OK ? "OK" : failedResponse.toString()).build();
    }

    @Override
    public void onApplicationEvent(RequestVoteEvent event) {
        if (event.getRequestData().getContext().startsWith("tasks")) {
            event.vote(true);
        }
    }
}
