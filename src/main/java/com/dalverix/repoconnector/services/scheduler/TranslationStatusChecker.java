/*
 * On a cron schedule, checks every stored resource for updated translations and queues a
 * translation import for each one. A run keeps only the stored resources that support download,
 * asks the Dalverix API for each one's updated locales, and sends one TranslationImportRequest per
 * resource through the queueing importer. A quiet period throttles runs: a trigger that comes too
 * soon sleeps instead of working. lastExecuted is the only state kept between triggers.
 */
package com.dalverix.repoconnector.services.scheduler;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.dalverix.repoconnector.model.ImportRequest;
import com.dalverix.repoconnector.model.ImportType;
import com.dalverix.repoconnector.model.ResourcePersistentData;
import com.dalverix.repoconnector.model.TranslationImportRequest;
import com.dalverix.repoconnector.services.ConfigurationException;
import com.dalverix.repoconnector.services.ServiceException;
import com.dalverix.repoconnector.services.SystemProperties;
import com.dalverix.repoconnector.services.importer.Importer;
import com.dalverix.repoconnector.services.integration.uploader.DalverixApiFacade;
import com.dalverix.repoconnector.services.persistence.ResourcePersistenceService;
import com.dalverix.repoconnector.services.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EnableScheduling
public class TranslationStatusChecker {

    private static Logger logger = LoggerFactory.getLogger(TranslationStatusChecker.class);

    @Autowired
    private ResourcePersistenceService persistenceService;

    @Autowired
    private DalverixApiFacade dalverixConnector;

    @Autowired
    @Qualifier("proxyImporter")
    private Importer<ImportRequest> importer;

    @Autowired
    private MetricRegistry metricRegistry;

    @Value("${scheduler.quietPeriod}")
    private Long quietPeriod;

    private Long lastExecuted;

    /**
     * The cron expression comes from the scheduler.checkTranslation.cron property, and the quiet
     * period check runs inside each trigger.
     */
    @Scheduled(cron = "${scheduler.checkTranslation.cron}")
    public void checkStatus() throws ServiceException, InterruptedException {
        if (isTimeForCheck()) {
            activateCheckTranslationTask();
        } else {
            sleepForQuietPeriod();
        }
    }

    /**
     * Returns true on the first call. Otherwise, with a quiet period of 300 seconds and
     * lastExecuted at 1,000,000 ms, it stays false until the clock passes 1,300,000 ms.
     */
    private boolean isTimeForCheck() {
        return null == lastExecuted || System.currentTimeMillis() > lastExecuted + quietPeriod * SystemProperties.MS_IN_SECOND;
    }

    /**
     * Blocks the scheduled call for a whole quiet period and then returns without checking again,
     * so that trigger does no work.
     */
    private void sleepForQuietPeriod() throws InterruptedException {
        Thread.sleep(quietPeriod * SystemProperties.MS_IN_SECOND);
    }

    private void activateCheckTranslationTask() {
        logger.info("Check translations task is starting...");
        Timer.Context timerContext = metricRegistry.timer(MetricRegistry.name(this.getClass().getSimpleName(), "processingTime")).time();
        try {
            importResources();
        } finally {
            timerContext.stop();
            // Recorded in finally, so a failed run still starts a new quiet period. MDC is cleared
            // here because the filtering step fills it.
            lastExecuted = System.currentTimeMillis();
            MDC.clear();
        }
        logger.info("Check translations task is completed");
    }

    private void importResources() {
        List<ResourcePersistentData> resources = persistenceService.findAll();

        // The histogram records how many resources were stored, counted before any filtering.
        Histogram resourcesCount = metricRegistry.histogram(MetricRegistry.name(this.getClass().getSimpleName(), "resources", "count"));
        resourcesCount.update(resources.size());

        Collection<TranslationImportRequest> translationImportRequestData = mapToTranslationRequest(filterResourcesThatSupportDownload(resources));
        importResourceForLocale(translationImportRequestData);
    }

    private Collection<ResourcePersistentData> filterResourcesThatSupportDownload(List<ResourcePersistentData> resources) {
        Collection<ResourcePersistentData> result = new ArrayList<>();
        for (ResourcePersistentData resource : resources) {
            // These keys are overwritten for each resource and not cleared in the loop. Later log
            // lines in the run carry the last resource's values until the run ends.
            MDC.put("projectId", resource.getProjectId());
            MDC.put("repositoryKey", resource.getRepositoryKey().toString());
            MDC.put("type", ImportType.DALVERIX2VCS.name());
            if (ResourceUtils.isSupportsDownload(resource)) {
                result.add(resource);
            }
        }
        return result;
    }

    private Collection<TranslationImportRequest> mapToTranslationRequest(Collection<ResourcePersistentData> resources) {
        Collection<TranslationImportRequest> result = new ArrayList<>(resources.size());
        for (ResourcePersistentData resourcePersistentData : resources) {
            try {
                // A resource whose locale lookup fails is logged and left out, while the others
                // still produce requests.
                Collection<String> locales = dalverixConnector.getUpdatedLocales(resourcePersistentData);
                result.add(new TranslationImportRequest(resourcePersistentData, locales, false));
            } catch (ServiceException | ConfigurationException e) {
                logger.error("Could not getUpdatedLocales [uri='{}']", resourcePersistentData.getDalverixUri(), e);
            }
        }
        return result;
    }

    private void importResourceForLocale(Collection<TranslationImportRequest> data) {
        logger.info("Scheduler creates an import request for {}", extractDalverixUris(data));
        // One try spans the whole loop, so the first ServiceException stops the remaining
        // requests, and the error log lists the entire collection.
        try {
            for (TranslationImportRequest request : data) {
                importer.importData(request);
            }
        } catch (ServiceException e) {
            logger.error("Could not import data {}", data, e);
        }
    }

    private Collection<String> extractDalverixUris(Collection<TranslationImportRequest> data) {
        // A null collection yields an empty list, so the log line above never fails on it.
        if (data == null) {
            return Collections.emptyList();
        }
        Collection<String> dalverixUris = new ArrayList<String>(data.size());
        for (TranslationImportRequest datum : data) {
            dalverixUris.add(datum.getDalverixUri());
        }
        return dalverixUris;
    }
}
