/*
 * Runs the connector's lifecycle. init picks the metrics directory and creates the management
 * socket listener. check and validateStartup probe the queue, HTTP, repositories and Dalverix
 * reachability. start brings up the queue, HTTP, a CSV metrics reporter and the socket listener in
 * that order, and stop takes them down in reverse and then closes the Spring context. schedule
 * hands repository and branch-cleaning jobs to the RepositoryFactory. The reporter field is set in
 * start and used in stop, so stop relies on start having run.
 */
package com.dalverix.repoconnector.services.manager;

import com.codahale.metrics.CsvReporter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.jvm.FileDescriptorRatioGauge;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;
import com.codahale.metrics.jvm.ThreadStatesGaugeSet;
import com.dalverix.api.v2.client.exception.RestApiRuntimeException;
import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.services.AbstractService;
import com.dalverix.repoconnector.services.CredentialsInvalidException;
import com.dalverix.repoconnector.services.ServiceException;
import com.dalverix.repoconnector.services.Startable;
import com.dalverix.repoconnector.services.event.HealthEvent;
import com.dalverix.repoconnector.services.http.HTTPListener;
import com.dalverix.repoconnector.services.integration.uploader.DalverixApiFacade;
import com.dalverix.repoconnector.services.queue.QueueProvider;
import com.dalverix.repoconnector.services.vcs.RepositoryFactory;
import com.dalverix.repoconnector.services.vcs.data.AuthenticationConfig;
import com.dalverix.repoconnector.services.vcs.data.ProjectAuthenticationDataProvider;
import com.dalverix.repoconnector.services.vcs.data.RepositoryDataProvider;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Service;

@Service("brokerManager")
public class BrokerManager extends AbstractService implements Startable {

    private static final Logger logger = LoggerFactory.getLogger(BrokerManager.class);
    /**
     * Used as a subdirectory of the configuration directory when no metrics directory is
     * configured.
     */
    private static final String METRICS_DIR = "metrics";

    @Autowired
    private QueueProvider queue;
    @Autowired
    private HTTPListener http;
    @Autowired
    private ConfigurableApplicationContext context;
    @Autowired
    private RepositoryFactory repositoryFactory;
    @Autowired
    private RepositoryDataProvider repositoryDataProvider;
    @Autowired
    private DalverixApiFacade dalverixApiFacade;
    @Autowired
    private ProjectAuthenticationDataProvider projectAuthProvider;
    /**
     * Stays null until start() creates it.
     */
    private ScheduledReporter reporter;
    /**
     * Read as seconds, because start() passes TimeUnit.SECONDS.
     */
    @Value("${manager.metricPeriod}")
    private Long period;
    @Value("${metrics_directory}")
    private String metricsDirectory;
    /**
     * SocketListener binds this port on the loopback address.
     */
    @Value("${manager.managePort}")
    private Integer managePort;
    private SocketListener socketListener;

    @PostConstruct
    public void init() {
        // A null, empty or whitespace value falls back to <configuration directory>/metrics.
        if (StringUtils.isBlank(metricsDirectory)) {
            metricsDirectory = FilenameUtils.concat(getConfigurationDirectory(), METRICS_DIR);
        }
        // The thread is created here but not started. A Thread can be started only once, so
        // start() works once per bean.
        this.socketListener = new SocketListener(this);
    }

    @Override
    public void check() {
        queue.check();
        http.check();
    }

    /**
     * Health problems are reported through a HealthEvent instead of being thrown. Only the first
     * repository key is used to check that Dalverix is reachable.
     */
    public void validateStartup() {
        check();
        repositoryFactory.validateAllRepositories();

        RepositoryKey repositoryKey;
        // Only the first key returned is used for the Dalverix check, and the remaining keys are
        // not checked.
        Iterator<RepositoryKey> iterator = repositoryDataProvider.getRepositoryKeys().iterator();
        if (iterator.hasNext()) {
            repositoryKey = iterator.next();

            try {
                AuthenticationConfig projectAuthenticationData = projectAuthProvider.getProjectAuthenticationData(repositoryKey);
                dalverixApiFacade.checkDalverixIsUp(projectAuthenticationData);
                // A healthy result uses the form without a message, and the failure paths below
                // add one.
                fireEvent(new HealthEvent(this, this.getClass().getSimpleName()));
            } catch (CredentialsInvalidException | RestApiRuntimeException e) {
                logger.error("Error during check of Dalverix status", e);
                fireEvent(new HealthEvent(this, this.getClass().getSimpleName(), e.getMessage()));
            }
        } else {
            String message = "No repository keys are defined, cannot evaluate dalverix connections";
            logger.error(message);
            fireEvent(new HealthEvent(this, this.getClass().getSimpleName(), message));
        }
    }

    @Override
    public void start() throws ServiceException {
        logger.info("Repository Connector is starting");
        queue.start();
        http.start();
        reporter = setUpReporter();
        // With a period of 60, a CSV row is written every minute.
        reporter.start(period, TimeUnit.SECONDS);
        logger.info("Metrics reposter is started. Output dir: {}", metricsDirectory);
        // The listener starts last, so an exit command can only arrive once the other services are
        // running.
        socketListener.start();
        logger.info("Repository Connector successfully started");
    }

    @Override
    public void stop() throws ServiceException {
        logger.info("Repository Connector is stopping");
        // Runs first so that no new command is accepted during shutdown. On an exit command this
        // method runs on the listener's own thread, which leaves its loop after this returns
        // because working is then false.
        socketListener.stopWorking();
        // Relies on start() having created the reporter.
        reporter.stop();
        http.stop();
        queue.stop();
        // The Spring context is closed only after every service above has stopped.
        context.close();
        logger.info("Repository Connector successfully stopped");
    }

    public void schedule() throws ServiceException {
        // Kept apart from start(), so the caller decides when repository jobs begin.
        repositoryFactory.scheduleAllRepositories();
        repositoryFactory.scheduleCleaningBranches();
    }

    /**
     * MetricRegistry rejects a name that is already registered, so calling this twice on the same
     * registry fails. mkdir creates only the last directory level, so the parent must already
     * exist.
     */
    protected ScheduledReporter setUpReporter() {
        MetricRegistry registry = getMetricRegistry();
        registry.register("jvm.memory", new MemoryUsageGaugeSet().getMetrics().get("total.used"));
        registry.register("jvm.descriptors", new FileDescriptorRatioGauge());
        registry.register("jvm.threads.count", new ThreadStatesGaugeSet().getMetrics().get("count"));
        File metricsDir = new File(metricsDirectory);
        if (!metricsDir.exists()) {
            metricsDir.mkdir();
        }

        // Locale.US makes the CSV use '.' as the decimal separator whatever the system locale is.
        return CsvReporter.forRegistry(registry).formatFor(Locale.US).convertRatesTo(TimeUnit.SECONDS)
                .convertDurationsTo(TimeUnit.SECONDS).build(metricsDir);
    }

    /**
     * Read by SocketListener when it binds.
     */
    public Integer getManagePort() {
        return managePort;
    }
}
