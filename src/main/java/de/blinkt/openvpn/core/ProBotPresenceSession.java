package de.blinkt.openvpn.core;

final class ProBotPresenceSession {
    static final class Event {
        final String installationId;
        final long generation;
        final long sequence;
        final boolean connected;

        Event(String id, long epoch, long number, boolean state) {
            installationId = id;
            generation = epoch;
            sequence = number;
            connected = state;
        }
    }

    final String installationId;
    final long generation;
    /**
     * Starts at 0, so the first event of a generation has sequence 1.
     */
    private long sequence;

    ProBotPresenceSession(String id, long epoch) {
        installationId = id;
        generation = epoch;
    }

    /**
     * Synchronized because both the caller thread and the worker draw events.
     */
    synchronized Event next(boolean connected) {
        return new Event(installationId, generation, ++sequence, connected);
    }
}
