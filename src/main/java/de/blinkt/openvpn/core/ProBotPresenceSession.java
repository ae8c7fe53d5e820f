/*
 * Issues numbered presence events for one installation id and generation. The sequence lives only
 * in memory and starts again at 1 for each session, while the generation from `loadSession` tells
 * sessions apart.
 */
package de.blinkt.openvpn.core;

final class ProBotPresenceSession {
    static final class Event {
        final String installationId;
        final long generation;
        final long sequence;
        final boolean connected;

        Event(String installationId, long generation, long sequence, boolean connected) {
            this.installationId = installationId;
            this.generation = generation;
            this.sequence = sequence;
            this.connected = connected;
        }
    }

    final String installationId;
    final long generation;
    /**
     * Last number handed out, 0 before the first event.
     */
    private long sequence;

    ProBotPresenceSession(String installationId, long generation) {
        this.installationId = installationId;
        this.generation = generation;
    }

    /**
     * Synchronized so the state-change path and the delivery thread never get the same number.
     * Three calls yield 1, 2 and 3.
     */
    synchronized Event next(boolean connected) {
        return new Event(installationId, generation, ++sequence, connected);
    }
}
