/*
 * Chooses and builds repository connectors from the protocol and connector bean names listed under
 * vcs.protocols, and runs the repository-wide jobs. init reads the name pairs once. getConnector
 * and getKeyFromUrl then walk those pairs in configured order and take the first protocol that
 * accepts the key or URL. Validation opens a connector for each repository and publishes a
 * RepositoryHealthEvent for each result. The two scheduling methods register cron tasks for each
 * repository. Repository keys and project data come from the RepositoryDataProvider bean, fetched
 * again on each call.
 */
package com.dalverix.repoconnector.services.vcs;

import com.dalverix.repoconnector.model.AuthenticationData;
import com.dalverix.repoconnector.model.ImportType;
import com.dalverix.repoconnector.model.ProjectData;
import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.model.RepositoryType;
import com.dalverix.repoconnector.services.AbstractService;
import com.dalverix.repoconnector.services.ConfigurationException;
import com.dalverix.repoconnector.services.CredentialsInvalidException;
import com.dalverix.repoconnector.services.event.RepositoryHealthEvent;
import com.dalverix.repoconnector.services.exception.DalverixRestApiException;
import com.dalverix.repoconnector.services.integration.uploader.DalverixApiFacade;
import com.dalverix.repoconnector.services.scheduler.DeletedBranchesChecker;
import com.dalverix.repoconnector.services.scheduler.RepositoryPollingTask;
import com.dalverix.repoconnector.services.vcs.data.AuthenticationConfig;
import com.dalverix.repoconnector.services.vcs.data.ProjectAuthenticationDataProvider;
import com.dalverix.repoconnector.services.vcs.data.RepositoryDataProvider;
import com.typesafe.config.Config;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;

@Service
public class RepositoryFactoryImpl extends AbstractService implements RepositoryFactory {
    private static final String PROTOCOL_BEAN_NAME = "protocolBeanName";
    private static final String CONNECTOR_BEAN_NAME = "connectorBeanName";
    private static final Logger logger = LoggerFactory.getLogger(RepositoryFactoryImpl.class);

    @Autowired
    private Config configuration;

    /**
     * Pairs of protocol bean name (key) and connector bean name (value), kept in configuration
     * order, which decides precedence when several protocols accept a repository.
     */
    private final List<Pair<String,String>> beans = new ArrayList<>();

    @PostConstruct
    public void init() {
        logger.info("Repository factory configuration are reading...");

        List<? extends Config> protocolsConfig = configuration.getConfigList("vcs.protocols");
        for (Config protocolConfig : protocolsConfig) {
            // Each entry must have both names; a missing one makes Config throw, and startup
            // fails.
            beans.add(new ImmutablePair<>(protocolConfig.getString(PROTOCOL_BEAN_NAME),
                    protocolConfig.getString(CONNECTOR_BEAN_NAME)));
        }
        logger.info("Repository factory configuration are read successfully. There are {} specific connectors", beans.size());
    }

    @Override
    public RepositoryConnector getConnector(RepositoryKey repositoryKey) {

        Pair<String,String> repositoryBeans = null;
        AbstractRepositoryProtocol repositoryProtocol = null;
        // Credentials are read once and passed both to every isApplicable check and to the created
        // connector.
        AuthenticationData repositoryData = getRepositoryDataProvider().getRepositoryData(repositoryKey);

        for (Pair<String,String> container: beans) {
            // The protocol bean is fetched by name for each pair until one accepts the key.
            final AbstractRepositoryProtocol protocol = getBean(container.getKey());
            if (protocol.isApplicable(repositoryKey, repositoryData)) {
                repositoryBeans = container;
                repositoryProtocol  = protocol;
                break;
            }
        }

        // No protocol accepted the key, so the failure is published as a health event and also
        // thrown.
        if (repositoryBeans == null) {
            fireEvent(new RepositoryHealthEvent(this, repositoryKey, String.format("Can't find connector from registered beans [%s] applicable to configured repository", beans)));
            throw new ConfigurationException(String.format("Can't find connector from registered beans [%s] applicable to configured repository", beans));
        }

        // The key, credentials and matched protocol are passed as bean arguments in the same order
        // as the AbstractRepositoryConnector constructor.
        RepositoryConnector connector = getBean(repositoryBeans.getValue(), repositoryKey, repositoryData, repositoryProtocol);
        logger.trace("Factory returns {} protocol named {}", repositoryBeans.getValue(), repositoryBeans.getKey());
        return connector;
    }

    @Override
    public RepositoryKey getKeyFromUrl(RepositoryType type, String repositoryUrl, String branch) {

        RepositoryKey repositoryKey = null;
        // Protocols are tried in configured order. Each returns null for a URL its pattern
        // rejects, and null comes back here when none matches.
        for (Pair<String,String> container: beans) {
            final AbstractRepositoryProtocol protocol = getBean(container.getKey());
            repositoryKey = protocol.getKeyFromUrl(type, repositoryUrl, branch);
            if (null != repositoryKey) {
                break;
            }
        }

        return repositoryKey;
    }

    @Override
    public ProjectData getProjectData(RepositoryKey repositoryKey) {
        return getRepositoryDataProvider().getProjectData(repositoryKey);
    }

    @Override
    public void validateAllRepositories() {

        final RepositoryDataProvider repositoryDataProvider = getRepositoryDataProvider();
        // Caches each credential set's access result for this run: a null value means the check
        // passed, a message means it failed, and an absent key means not yet checked.
        Map<AuthenticationConfig, String> authCheckResults = new HashMap<>();
        for (RepositoryKey repositoryKey : repositoryDataProvider.getRepositoryKeys()) {
            MDC.put("repositoryKey", repositoryKey.toString());
            MDC.put("projectId", repositoryDataProvider.getProjectData(repositoryKey).getProjectId());
            // try-with-resources closes every connector, which runs the protocol's close hook. Any
            // exception for one repository is logged and the loop moves on.
            try (final RepositoryConnector connector = getConnector(repositoryKey)) {
                checkCreds(connector, repositoryKey, authCheckResults);
            } catch (Exception e) {
                logger.error("Error while validating repositories", e);
            } finally {
                // Removes the keys in finally so the next repository's log lines do not carry
                // stale context.
                MDC.remove("repositoryKey");
                MDC.remove("projectId");
            }
        }
    }

    private void checkCreds(RepositoryConnector connector, RepositoryKey repositoryKey, Map<AuthenticationConfig, String> authCheckResults) {
        AuthenticationConfig authData = getBean(ProjectAuthenticationDataProvider.class).getProjectAuthenticationData(repositoryKey);
        try {
            // containsKey is needed because a passed check is stored as null, which get alone
            // could not tell apart from unchecked; repositories with equal credentials are checked
            // remotely only once.
            if (!authCheckResults.containsKey(authData)) {
                getBean(DalverixApiFacade.class).checkProjectAccess(authData);
                authCheckResults.put(authData, null);
            }
            String error = authCheckResults.get(authData);
            // A cached failure message skips the connector check and is reported as is. If the
            // credentials pass but checkAccess returns false, the event is built with a null
            // message.
            if (error == null && connector.checkAccess()) {
                fireEvent(new RepositoryHealthEvent(this, repositoryKey));
            } else {
                fireEvent(new RepositoryHealthEvent(this, repositoryKey, error));
            }
        } catch (CredentialsInvalidException | DalverixRestApiException e) {
            logger.error("Error during check of project's access", e);
            // Stores the message so later repositories with the same credentials reuse this
            // failure without calling the remote API again.
            authCheckResults.put(authData, e.getMessage());
            fireEvent(new RepositoryHealthEvent(this, repositoryKey, e.getMessage()));
        }
    }

    @Override
    public void scheduleAllRepositories() {
        final RepositoryDataProvider repositoryDataProvider = getRepositoryDataProvider();
        final TaskScheduler scheduler = getBean("scheduler");
        for (RepositoryKey repositoryKey : repositoryDataProvider.getRepositoryKeys()) {
            ProjectData projectData = repositoryDataProvider.getProjectData(repositoryKey);
            String poolingSchedule  = projectData.getPollingSchedule();
            // A blank schedule means the repository is not polled; the context keys are set only
            // for scheduled repositories.
            if (StringUtils.isNoneBlank(poolingSchedule)) {
                try {
                    MDC.put("repositoryKey", repositoryKey.toString());
                    MDC.put("projectId", projectData.getProjectId());
                    MDC.put("type", ImportType.VCS2DALVERIX.name());
                    Runnable task = getBean(RepositoryPollingTask.class, projectData.getProjectId(), repositoryKey);
                    // An invalid cron expression makes CronTrigger throw IllegalArgumentException;
                    // that repository is not polled, and the remaining ones are still scheduled.
                    scheduler.schedule(task, new CronTrigger(poolingSchedule));
                    logger.info("Pooling task is scheduled with cron expression {}", poolingSchedule);
                } catch (IllegalArgumentException e) {
                    logger.error("Pooling task isn't scheduled, bad cron expression {}", poolingSchedule, e);
                } finally {
                    // Clears the whole diagnostic context of this thread, not just the three keys
                    // set above.
                    MDC.clear();
                }
            }
        }
    }

    @Override
    public void scheduleCleaningBranches() {
        final RepositoryDataProvider repositoryDataProvider = getRepositoryDataProvider();
        final TaskScheduler scheduler = getBean("scheduler");
        for (RepositoryKey repositoryKey : repositoryDataProvider.getRepositoryKeys()) {
            // The checker bean is obtained before the schedule is read, so one is created for
            // every repository even when cleaning is not scheduled.
            Runnable task = getBean(DeletedBranchesChecker.class, repositoryKey);
            ProjectData projectData = repositoryDataProvider.getProjectData(repositoryKey);
            String cleanBranchesSchedule = projectData.getCleanBranchesSchedule();
            // A blank schedule disables cleaning, and a bad cron expression is logged while the
            // other repositories are still scheduled. No diagnostic context is set here.
            if (StringUtils.isNoneBlank(cleanBranchesSchedule)) {
                try {
                    scheduler.schedule(task, new CronTrigger(cleanBranchesSchedule));
                } catch (IllegalArgumentException e) {
                    logger.error("Branches purge task isn't scheduled, bad cron expression {}", cleanBranchesSchedule, e);
                }
            }
        }
    }

    /**
     * Looked up on each call instead of being held in a field.
     */
    private RepositoryDataProvider getRepositoryDataProvider() {
        return getBean(RepositoryDataProvider.class);
    }
}
