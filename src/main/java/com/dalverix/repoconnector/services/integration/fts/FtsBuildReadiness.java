/*
 * Maps one generation status item and the locale's last-modified time to a build decision through
 * an ordered chain of checks. It holds no state, so its single static method can be called freely.
 */
package com.dalverix.repoconnector.services.integration.fts;

import java.util.Date;

public final class FtsBuildReadiness {
    private FtsBuildReadiness() {
    }

    public static FtsBuildDecision evaluate(final GenerationStatusResponseItem status, final Date localeLastModified) {
        // A missing status item is handled the same as an outdated or missing translation.
        if (status == null) {
            return FtsBuildDecision.GENERATE_AND_WAIT;
        }
        // Queued and failed are checked before the download and tracking states, so an in-flight
        // or failed generation is never restarted here.
        if (status.getGenerationState() == GenerationState.QUEUED) {
            return FtsBuildDecision.WAIT;
        }
        if (status.getGenerationState() == GenerationState.FAILED) {
            return FtsBuildDecision.FAILED;
        }
        if (status.getDownloadState() == DownloadState.MISSING
                || status.getGenerationState() == GenerationState.NOT_GENERATED
                || status.getTrackingState() == TrackingState.OUTDATED) {
            return FtsBuildDecision.GENERATE_AND_WAIT;
        }
        // Downloads only when generatedAt is set and not before the locale's last change. For
        // example, generated at 10:05 with the locale modified at 10:00 downloads, while modified
        // at 10:10 regenerates; a null generatedAt also regenerates.
        if (status.getGeneratedAt() != null && !isOlderThan(status.getGeneratedAt(), localeLastModified)) {
            return FtsBuildDecision.DOWNLOAD;
        }
        return FtsBuildDecision.GENERATE_AND_WAIT;
    }

    private static boolean isOlderThan(final Date generatedAt, final Date localeLastModified) {
        // A null last-modified time never makes the translation count as older, so generatedAt
        // alone decides.
        return localeLastModified != null && generatedAt.before(localeLastModified);
    }
}
