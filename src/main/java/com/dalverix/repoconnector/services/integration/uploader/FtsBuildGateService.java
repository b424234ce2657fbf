/*
 * Decides, for one file and locale, whether a translation may be downloaded now when its file type
 * is built by FTS. For such types it reads the locale's last-modified time and the generation
 * status, and lets FtsBuildReadiness choose a decision. From that decision it either allows the
 * download, gives up after a configured time, or starts or awaits a build. Every not-ready path
 * throws ServiceException so the caller delivers nothing this round. FtsBuildTracker keeps shared
 * not-ready timing per file and locale, and it is cleared when a wait ends in a download or a
 * give-up.
 */
package com.dalverix.repoconnector.services.integration.uploader;

import com.dalverix.api.files.v2.pto.FileLocaleLastModifiedPTO;
import com.dalverix.api.files.v2.pto.FileLocaleStatusResponse;
import com.dalverix.api.files.v2.pto.GetFileLastModifiedPTO;
import com.dalverix.api.files.v2.pto.RetrievalType;
import com.dalverix.repoconnector.model.VcsResourceUpdate;
import com.dalverix.repoconnector.services.ServiceException;
import com.dalverix.repoconnector.services.exception.DalverixRestApiException;
import com.dalverix.repoconnector.services.integration.FilesApiClient;
import com.dalverix.repoconnector.services.integration.fts.FtsBuildDecision;
import com.dalverix.repoconnector.services.integration.fts.FtsBuildReadiness;
import com.dalverix.repoconnector.services.integration.fts.FtsBuildTracker;
import com.dalverix.repoconnector.services.integration.fts.GenerationStatusResponseItem;
import com.typesafe.config.Config;

import java.time.Duration;
import java.util.Date;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class FtsBuildGateService {

    private static final Logger logger = LoggerFactory.getLogger(FtsBuildGateService.class);

    private final Config config;
    private final FtsBuildTracker ftsBuildTracker;

    /**
     * fileStatusData must not be null, because isBuiltByFts reads it. The method only ever returns
     * DOWNLOAD or SKIP, and the waiting states are signalled by throwing.
     */
    public GateResult ensureBuildIsReady(FilesApiClient dalverixFAPI, VcsResourceUpdate resourceUpdate, FileLocaleStatusResponse fileStatusData,
                                         String fileUri, String locale, boolean includeOriginalContent)
        throws DalverixRestApiException, ServiceException {

        // When the gate is off or the type is not FTS, the download goes ahead without touching
        // the tracker.
        if (!isBuiltByFts(fileStatusData)) {
            return GateResult.DOWNLOAD;
        }

        RetrievalType retrievalType = resourceUpdate.getRetrievalType();
        FileLocaleLastModifiedPTO localeLastModifiedPTO = dalverixFAPI.getFileLocaleLastModified(locale,
            new GetFileLastModifiedPTO(resourceUpdate.getDalverixUri(), null));
        // A null response leaves localeLastModified null, and that null is passed to both evaluate
        // and the tracker.
        Date localeLastModified = localeLastModifiedPTO == null ? null : localeLastModifiedPTO.getLastModified();
        GenerationStatusResponseItem status = dalverixFAPI.getGenerationStatus(fileUri, locale, retrievalType, includeOriginalContent);
        // A missing status is only logged here. It is still passed, as null, to
        // FtsBuildReadiness.evaluate, which makes the decision.
        if (status == null) {
            logger.warn("Dalverix returned no generation status for fileUri=\"{}\", locale={}, the response may be unexpected, FTS build is requested",
                fileUri, locale);
        }
        FtsBuildDecision decision = FtsBuildReadiness.evaluate(status, localeLastModified);

        if (decision == FtsBuildDecision.DOWNLOAD) {
            // Clearing means that a later not-ready period for this file and locale starts
            // counting from zero.
            ftsBuildTracker.clear(fileUri, locale);
            return GateResult.DOWNLOAD;
        }

        // The give-up check runs before the switch, so once the limit is reached even a FAILED or
        // GENERATE_AND_WAIT decision ends in SKIP. A value of 0 or less turns the check off.
        // Example: with a limit of 60, 75 minutes not ready gives 75 ≥ 60 and returns SKIP, while
        // 59 min 59 s truncates to 59 and keeps waiting.
        Duration notReadyFor = ftsBuildTracker.notReadyFor(fileUri, locale, localeLastModified);
        int giveUpMinutes = config.getInt("ftsGiveUpMinutes");
        if (giveUpMinutes > 0 && notReadyFor.toMinutes() >= giveUpMinutes) {
            logger.error("FTS build for fileUri=\"{}\", locale={} is still not ready after {} minutes (the limit is {} minutes)," +
                    " giving up, translation is not delivered, the file is checked again when it is changed",
                fileUri, locale, notReadyFor.toMinutes(), giveUpMinutes);
            ftsBuildTracker.clear(fileUri, locale);
            return GateResult.SKIP;
        }

        switch (decision) {
            case GENERATE_AND_WAIT:
                // The build is requested before throwing, so the next check of this file and
                // locale will find it in progress or ready.
                dalverixFAPI.generateTranslation(fileUri, locale, retrievalType, includeOriginalContent);
                logger.info("FTS build started for fileUri=\"{}\", locale={}, translation is not delivered until it is ready",
                    fileUri, locale);
                throw new ServiceException(String.format("FTS build for fileUri='%s', locale='%s' has been started and is not ready yet",
                    fileUri, locale));
            case WAIT:
                logger.info("FTS build is in progress for fileUri=\"{}\", locale={}, translation is not delivered until it is ready",
                    fileUri, locale);
                throw new ServiceException(String.format("FTS build for fileUri='%s', locale='%s' is in progress", fileUri, locale));
            case FAILED:
                logger.warn("FTS build failed for fileUri=\"{}\", locale={}, errorCode={}, translation is not delivered, build is requested again",
                    fileUri, locale, status.getErrorCode());
                // A failed build is requested again each time, so it keeps being retried until it
                // succeeds or the give-up limit is reached.
                dalverixFAPI.generateTranslation(fileUri, locale, retrievalType, includeOriginalContent);
                throw new ServiceException(String.format("FTS build for fileUri='%s', locale='%s' has failed, build is requested again",
                    fileUri, locale));
            default:
                // DOWNLOAD never gets here because it returned earlier. Only a decision constant
                // missing from this switch would.
                throw new IllegalStateException("Unhandled FTS build decision " + decision);
        }
    }

    private boolean isBuiltByFts(FileLocaleStatusResponse fileStatusData) {
        // Two things make a file not FTS-built: waitForFtsBuild being false, or a null file type.
        if (!config.getBoolean("waitForFtsBuild") || fileStatusData.getFileType() == null) {
            return false;
        }
        // The match ignores case, so a configured "json" matches a file type of "JSON".
        return config.getStringList("ftsFileTypes").stream()
            .anyMatch(ftsFileType -> ftsFileType.equalsIgnoreCase(fileStatusData.getFileType()));
    }

    /**
     * There are only two outcomes because the waiting states are thrown as ServiceException rather
     * than returned.
     */
    public enum GateResult {
        DOWNLOAD,
        SKIP;

        public boolean shouldSkip() {
            return this == SKIP;
        }
    }
}
