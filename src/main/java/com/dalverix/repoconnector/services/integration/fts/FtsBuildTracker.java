/*
 * Measures how long each file and locale pair has stayed not ready, using a concurrent map shared
 * by all callers of this Spring component. Each notReadyFor call starts or continues a timer for
 * the pair, restarting it when the locale's last-modified time changes. clear drops the timer, so
 * the next call starts again from zero.
 */
package com.dalverix.repoconnector.services.integration.fts;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.stereotype.Component;

@Component
public class FtsBuildTracker {
    private final Clock clock;
    private final ConcurrentMap<String, Entry> entries = new ConcurrentHashMap<>();

    public FtsBuildTracker() {
        this(Clock.systemUTC());
    }

    public FtsBuildTracker(final Clock clock) {
        this.clock = clock;
    }

    public Duration notReadyFor(final String fileUri, final String locale, final Date localeLastModified) {
        final var now = clock.instant();
        final var lastModified = null == localeLastModified
                ? null
                : localeLastModified.getTime();
        // compute runs atomically per key, so concurrent callers for the same pair share one start
        // instant.
        final var entry = entries.compute(key(fileUri, locale), (key, existing) -> {
            // Any change in last-modified, including null to non-null, restarts the timer; for
            // example, 1000 then 2000 ms resets the start to now.
            if (existing == null || !Objects.equals(existing.lastModified(), lastModified)) {
                return new Entry(lastModified, now);
            }
            return existing;
        });
        // The first call returns zero; later calls return the time since the first call with the
        // same last-modified value.
        return Duration.between(entry.notReadySince(), now);
    }

    public void clear(final String fileUri, final String locale) {
        entries.remove(key(fileUri, locale));
    }

    private record Entry(Long lastModified, Instant notReadySince) {
    }

    private static String key(final String fileUri, final String locale) {
        return fileUri + "|" + locale;
    }
}
