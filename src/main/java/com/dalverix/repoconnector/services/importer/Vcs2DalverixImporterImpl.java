/*
 * Imports pushed repository changes into Dalverix. For a push it compares against the stored
 * last-handled revision, resets the local checkout, and picks a resources configuration from the
 * repository or else from the server. It then uploads every changed file that matches one of that
 * configuration's resource sets. Control runs importData → handlePushEvent → processNewRevision →
 * one of the two config branches → processRevisions → uploadResources → findResourcesToUpdate. The
 * persistence service holds the per-repository revision and update time; clearing the starting
 * revision makes changes be computed without the stored one as base. The top revision is saved
 * only when no upload failed recoverably, so such failures are retried on the next push.
 */
package com.dalverix.repoconnector.services.importer;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.dalverix.repoconnector.model.ImportResult;
import com.dalverix.repoconnector.model.ImportStatus;
import com.dalverix.repoconnector.model.ProjectData;
import com.dalverix.repoconnector.model.PushImportRequest;
import com.dalverix.repoconnector.model.RepositoryResourceChange;
import com.dalverix.repoconnector.model.RepositoryResourcesSet;
import com.dalverix.repoconnector.model.ResourceStatus;
import com.dalverix.repoconnector.model.DalverixResourceUpdate;
import com.dalverix.repoconnector.services.ServiceException;
import com.dalverix.repoconnector.services.exception.DalverixRestApiException;
import com.dalverix.repoconnector.services.exception.UnrecoverableDalverixRestApiException;
import com.dalverix.repoconnector.services.hooks.HookExecutor;
import com.dalverix.repoconnector.services.persistence.RevisionPersistenceService;
import com.dalverix.repoconnector.services.vcs.RepositoryConnector;
import com.dalverix.repoconnector.services.vcs.resources.ResourcesConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Spring service whose entry point is importData; the persistence service and hook executor are
 * injected, while connectors, project data, bean loading and the path evaluator come from the
 * superclass or interface.
 */
@Service
public class Vcs2DalverixImporterImpl extends AbstractImporter implements Importer<PushImportRequest>
{
    private static Logger logger = LoggerFactory.getLogger(Vcs2DalverixImporterImpl.class);

    @Autowired
    private RevisionPersistenceService persistenceService;

    @Autowired
    private HookExecutor hookExecutor;

    @Override
    public List<ImportResult> importData(PushImportRequest push) throws ServiceException
    {
        Assert.notNull(push, "Push event must not be null");
        logger.info("Push (files to Dalverix) event handling starting...");

        // The timer is named from the simple class name plus "processingTime" and is stopped in
        // finally, so failed imports are timed as well.
        Timer.Context timerContext = getMetricRegistry().timer(MetricRegistry.name(getClass().getSimpleName(), "processingTime")).time();
        // try-with-resources closes the connector after handling, whether handling returns or
        // throws.
        try (RepositoryConnector repository = getRepositoryConnector(push.getRepositoryKey())) {
            logger.debug("Get repository connector by key");
            return handlePushEvent(push, repository);
        } catch (Exception e) {
            // Every failure, including a ServiceException from below, is wrapped once more with
            // the request's string form in the message.
            throw new ServiceException(String.format("Error during importing data '%s'", push), e);
        } finally {
            timerContext.stop();
        }
    }

    private List<ImportResult> handlePushEvent(PushImportRequest push, RepositoryConnector repository)
            throws ServiceException
    {
        String handledRevision = persistenceService.lastRevision(push.getRepositoryKey());
        List<ImportResult> result;

        // When the check fails nothing is uploaded and the stored revision is left as it was.
        if (requestContainsUnprocessedRevision(push, repository, handledRevision)) {
            result = processNewRevision(push, repository, handledRevision);
        } else {
            logger.info("Revision {} is before processed revision {}", push.getRevision(), handledRevision);
            result = Collections.emptyList();
        }

        logger.info("Push event handling is finished successfully");
        return result;
    }

    private boolean requestContainsUnprocessedRevision(PushImportRequest push, RepositoryConnector repository, String handledRevision)
            throws ServiceException
    {
        // The result is the negation of the connector's isRevisionBefore for the handled and
        // pushed revisions, in that argument order; what counts as "before" is decided by the
        // connector.
        return !repository.isRevisionBefore(handledRevision, push.getRevision());
    }

    private List<ImportResult> processNewRevision(PushImportRequest push, RepositoryConnector repository, String handledRevision)
            throws ServiceException
    {
        logger.info("Starting processing revisions from {} to {}", handledRevision, push.getRevision());
        // The branch is reset before any config or resource is read, so every later getResource
        // call and diff sees the checked-out head.
        repository.resetBranch();

        logger.info("Repository is updated to head");

        ProjectData projectData = getProjectData(push.getRepositoryKey());

        // Names are tried in order against the checkout, the request's config first and then the
        // project's; the first one that exists as a regular file is used.
        String configName = getResourcesConfig(repository,
                push.getResourcesConfig(),     // from request
                projectData.getResourcesConfig());   // from project settings

        // When neither repository config exists, the server-side configuration is used instead.
        if (null == configName)    {
            return getResultUsingServerConfig(push, repository, handledRevision, projectData);
        } else {
            return getResultUsingRepositoryConfig(push, repository, handledRevision, projectData, configName);
        }
    }

    private List<ImportResult> getResultUsingRepositoryConfig(PushImportRequest push, RepositoryConnector repository, String handledRevision, ProjectData projectData, String configName)
            throws ServiceException
    {
        logger.info("Repository resources configuration file {}", configName);
        ResourcesConfiguration config = getBean(ResourcesConfiguration.class, repository.getResource(configName));
        // Passing the config name as the second argument asks only for changes to the config file
        // itself.
        List<RepositoryResourceChange> changes = repository.getModifiedResources(handledRevision, configName);
        if (!changes.isEmpty()) {
            logger.info("Repository resources configuration file {} is changed from previous state", configName);
            // A changed config can select different files, so the starting revision is cleared and
            // changes are then taken without the last handled revision as base.
            handledRevision = null;
        }

        return processRevisions(push, repository, handledRevision, projectData, config);
    }

    private List<ImportResult> getResultUsingServerConfig(PushImportRequest push, RepositoryConnector repository,
                                                          String handledRevision, ProjectData projectData)
            throws ServiceException
    {
        // Stays null when no server config file is found; processRevisions then uploads nothing
        // but still saves the top revision.
        ResourcesConfiguration config = null;

        // A null connector makes getResourcesConfig look on the server file system: first the
        // project setting as given, then the same name joined under the configuration directory.
        String configName = getResourcesConfig(null,
                projectData.getServerResourcesConfig(),   // from project settings
                FilenameUtils.concat(getConfigurationDirectory(), projectData.getServerResourcesConfig()));     // default path

        if (StringUtils.isNotBlank(configName)) {
            File serverConfigFile = getServerFile(configName);
            if (serverConfigFile.exists()) {
                // not sure if file exists so use it only in case if it exists
                logger.info("Server resources configuration file {}", configName);

                config = getBean(ResourcesConfiguration.class, new File(configName));

                Date lastUpdate = persistenceService.lastUpdated(push.getRepositoryKey());
                // A missing last-update time, or a file newer than it, clears the starting
                // revision; e.g. a file modified at 2000 ms after an update recorded at 1500 ms
                // triggers a full recompute.
                if (null == lastUpdate || serverConfigFile.lastModified() > lastUpdate.getTime()) {
                    logger.info("Server resources configuration file {} is changed from previous state", configName);
                    handledRevision = null;
                }
            }
        }

        return processRevisions(push, repository, handledRevision, projectData, config);
    }

    private List<ImportResult> processRevisions(PushImportRequest push, RepositoryConnector repository,
                                                String handledRevision, ProjectData projectData,
                                                ResourcesConfiguration config)
            throws ServiceException
    {
        // Starts empty, so a missing config gives no results and therefore no recoverable error.
        List<ImportResult> result = Collections.emptyList();

        if (null != config) {
            result = uploadResources(push, repository, handledRevision, projectData, config);
        } else {
            logger.warn("Resource configuration not found! Nothing is uploaded to Dalverix");
        }

        String topRevison = repository.getTopRevision();
        // Any RECOVERABLE result keeps the old stored revision so the same range is tried again;
        // UNRECOVERABLE failures alone do not block saving.
        if (containsRecoverableError(result))    {
            logger.warn("Revisions from {} to {} was processed with errors. Will try again next time", handledRevision, topRevison);
        } else {
            // Saves the connector's top revision, not the revision named in the push.
            persistenceService.save(push.getRepositoryKey(), push.getProjectId(), topRevison);
            logger.info("Revisions from {} to {} was processed successfully", handledRevision, topRevison);
        }

        // Only OK results are returned; failed uploads show up only in the logs.
        return result.stream()
                .filter(r -> r.getImportStatus() == ImportStatus.OK)
                .collect(Collectors.toList());
    }

    private boolean containsRecoverableError(List<ImportResult> result) {
        return result.stream().anyMatch(r -> r.getImportStatus() == ImportStatus.RECOVERABLE);
    }

    private List<ImportResult> uploadResources(PushImportRequest push, RepositoryConnector repository, String handledRevision, ProjectData projectData, ResourcesConfiguration config) throws ServiceException
    {
        List<ImportResult> result = new ArrayList<>();
        // A null second argument asks for all modified resources since handledRevision rather than
        // changes to one file.
        List<RepositoryResourceChange> changes = repository.getModifiedResources(handledRevision, null);

        logger.info("There are {} changes detected in repository", changes.size());

        // The post-checkout hook may rewrite the change list; its returned list replaces the
        // original for every later step.
        changes = hookExecutor.executePostCheckoutHook(projectData, repository.localPath(), changes);
        logger.info("There are {} preprocessed resources must be uploaded to dalverix", changes.size());

        // Filter all resources modifications to only those accepted for particular project defined by resources config
        List<DalverixResourceUpdate> toUpdate = findResourcesToUpdate(push, changes, config, projectData);

        logger.info("There are {} resources must be uploaded to dalverix", toUpdate.size());
        // Each upload is isolated: a failure is recorded as a result and the loop goes on to the
        // next resource.
        for (DalverixResourceUpdate resource : toUpdate) {
            try {
                ImportResult resourceResult = getDalverixConnector().upload(resource,
                        null == resource.getRepositoryPath() ? null : repository.getResource(resource.getRepositoryPath()));
                result.add(resourceResult);
            } catch (DalverixRestApiException e) {
                logger.error("Uploading resource to Dalverix failed: requestId={}, status={}, changeType='{}', resourceType='{}', path='{}', previousPath='{}' : \"{}\"",
                        e.getRequestId(), e.getStatusCode(), resource.getChangeType(), resource.getResourceType(),
                        resource.getRepositoryPath(), resource.getPreviousRepositoryPath(), getUserFriendlyMessage(e), e);
                // Only UnrecoverableDalverixRestApiException is marked UNRECOVERABLE; every other
                // REST failure is RECOVERABLE and so blocks saving the revision.
                ImportStatus status = e instanceof UnrecoverableDalverixRestApiException ?
                        ImportStatus.UNRECOVERABLE : ImportStatus.RECOVERABLE;
                ImportResult resourceResult = new ImportResult(status, resource, null, ResourceStatus.IN_PROGRESS);
                result.add(resourceResult);
            } catch (Exception e) {
                logger.error("Uploading resource to Dalverix failed: changeType='{}', resourceType='{}', path='{}', previousPath='{}'",
                        resource.getChangeType(), resource.getResourceType(), resource.getRepositoryPath(), resource.getPreviousRepositoryPath(), e);
                // Non-REST failures are always RECOVERABLE and carry the exception message in the
                // result.
                ImportResult resourceResult = new ImportResult(ImportStatus.RECOVERABLE, resource, null, ResourceStatus.IN_PROGRESS, Collections.singletonList(e.getMessage()));
                result.add(resourceResult);
            }
        }

        return result;
    }

    private String getUserFriendlyMessage(DalverixRestApiException ex)
    {
        // Joins the messages of all returned errors with commas, e.g. "a,b"; with no error list it
        // falls back to the exception message.
        if (ex.getErrors() != null) {
            return ex.getErrors().stream().map(e->e.getMessage()).collect(Collectors.joining(","));
        }

        return ex.getMessage();
    }

    /**
     * Protected so a subclass can supply the File for a server path; the existence and timestamp
     * checks for server configs go through it.
     */
    protected File getServerFile(String name)  {
        return new File(name);
    }

    /**
     * Finds resources for translation
     * @param changes Changes list
     * @param config Source resources configuration
     * @param projectData resources settings related to project resource belongs to
     * @return List of resources that must be uploaded to Dalverix
     */
    private List<DalverixResourceUpdate> findResourcesToUpdate(PushImportRequest push,
                                                                List<RepositoryResourceChange> changes,
                                                                ResourcesConfiguration config,
                                                                ProjectData projectData)
    {
        List<DalverixResourceUpdate> toUpdate = new ArrayList<>();
        // Read once before the loops, so the per-match debug arguments are only built when debug
        // logging is on.
        boolean isDebugLogging = logger.isDebugEnabled();
        logger.debug("There are {} resources set(s) available", config.getResourcesSets().size());

        for (RepositoryResourceChange change : changes) {
            for (RepositoryResourcesSet set : config.getResourcesSets()) {
                // A change matches when either its current or its previous path matches the set,
                // so a file moved out of a set's paths is still picked up by its previous path.
                if (getPathEvaluator().matchPath(change.getActualPath(), set) ||
                        getPathEvaluator().matchPath(change.getPreviousPath(), set))
                {
                    // create dalverix resource bag
                    toUpdate.add(new DalverixResourceUpdate(push, change, set, projectData));
                    if (isDebugLogging)  {
                        logger.debug("Resource {} old name {} is suggested to upload to dalverix by regex {}",
                                change.getActualPath(), change.getOldPath(),
                                set.getPathRegex());
                    }
                    // Only the first matching set in configuration order produces an update, so a
                    // change covered by several sets is uploaded once.
                    break; // To prevent doubles
                }
            }
        }

        return toUpdate;
    }

    /**
     * Returns the first non-blank name that exists as a regular file, or null if none; e.g. names
     * ("", "cfg.yml") with cfg.yml present give "cfg.yml". A null connector resolves names through
     * getServerFile instead of the checkout.
     */
    private String getResourcesConfig(RepositoryConnector repository, String ... fileNames)
    {
        // Iterate over list, return first existing file (in the repository or on the server)
        String resourcesConfig = null;
        for (String fileName : fileNames) {
            if (StringUtils.isNotBlank(fileName)) {
                File file = null != repository ? repository.getResource(fileName) : getServerFile(fileName);
                if (null != file && file.exists() && file.isFile()) {
                    resourcesConfig = fileName;
                    break;
                }
            }
        }

        return resourcesConfig;
    }
}
