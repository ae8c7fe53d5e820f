/*
 * Keys each sample by fingerprint and endpoint joined with '/'. Every sample stores its value and
 * the time it was stored. A read checks how old the sample is against the expiry for its sign, so
 * expired entries are ignored but are not removed until the map is next cleared.
 */
package de.blinkt.openvpn.core;

import java.util.HashMap;
import java.util.Map;

/** Bounded cache of latency samples; failed probes (negative values) expire sooner. */
public final class ProBotLatencyCache {
    private static final int MAX_ENTRIES = 256;
    private static final long SUCCESS_TTL_MS = 5L * 60L * 1_000L;
    private static final long FAILURE_TTL_MS = 30L * 1_000L;

    private static final class Sample {
        final int ms;
        final long time;

        Sample(int ms, long time) {
            this.ms = ms;
            this.time = time;
        }
    }

    private final Map<String, Sample> samples = new HashMap<>();

    public synchronized Integer get(String fingerprint, String endpoint, long now) {
        Sample sample = samples.get(fingerprint + '/' + endpoint);
        // A stored time later than `now` counts as a miss. Example: a failure stored at 0 misses
        // at 30000, while a success stored at 0 still hits at 299999.
        if (sample == null || now < sample.time
                || now - sample.time >= (sample.ms < 0 ? FAILURE_TTL_MS : SUCCESS_TTL_MS)) return null;
        return sample.ms;
    }

    public synchronized void put(String fingerprint, String endpoint, int ms, long now) {
        // Reaching the limit clears every entry, not just one. This happens even when the key
        // being written is already present.
        if (samples.size() >= MAX_ENTRIES) samples.clear();
        samples.put(fingerprint + '/' + endpoint, new Sample(ms, now));
    }
}
