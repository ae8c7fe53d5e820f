/*
 * Holds a list of profile names that is de-duplicated and cut to three, and a cursor that `next`
 * moves forward one entry per call. `finish` stops it for good. `setPaused` stops it only while
 * the flag is set, so a resumed plan carries on from where its cursor stopped.
 */
package de.blinkt.openvpn.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Ordered, de-duplicated chain of at most three profiles; the first entry is the current one. */
public final class ProBotFailoverPlan {
    public static final String EXTRA_CANDIDATES = "com.probot.vpn.FALLBACK_PROFILES";
    public static final long ATTEMPT_TIMEOUT_MS = 35_000;

    private final List<String> profiles;
    private int index;
    private boolean paused;
    private boolean finished;

    public ProBotFailoverPlan(List<String> names) {
        // LinkedHashSet keeps the first occurrence of each name in order, so [A, B, A, C, D]
        // becomes [A, B, C] after trimming.
        profiles = new ArrayList<>(new LinkedHashSet<>(names));
        while (profiles.size() > 3) profiles.remove(profiles.size() - 1);
    }

    public synchronized String next() {
        // The cursor starts at 0, so the first call returns the second entry. A refused call does
        // not move the cursor.
        if (finished || paused || index + 1 >= profiles.size()) return null;
        return profiles.get(++index);
    }

    public synchronized void finish() { finished = true; }
    public synchronized void setPaused(boolean value) { paused = value; }
    public synchronized boolean isRunning() { return !finished && !paused && !profiles.isEmpty(); }
}
