/*
 * Persists an installation id and a generation counter, then reports connection changes by POSTing
 * JSON heartbeats on a single worker thread. Each state change bumps `revision` and cancels queued
 * and running sends. It then schedules an immediate delivery that is tied to that revision. While
 * still connected, each delivery reschedules the next one. Fields other than `session`, `url` and
 * `intervalMs` are guarded by this object's monitor.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProBotPresenceReporter implements AutoCloseable {
    public static final String BASE_URL = "https://presence-service.example/vpn/presence/v1";

    private final ProBotPresenceSession session;
    private final String url;
    private final long intervalMs;
    /**
     * A single thread means deliveries run one at a time in schedule order.
     */
    private final ScheduledThreadPoolExecutor worker = new ScheduledThreadPoolExecutor(1);
    /**
     * Each heartbeat is one attempt with no retries or redirects. `callTimeout` caps the whole
     * exchange at 8 seconds.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS).readTimeout(4, TimeUnit.SECONDS)
            .writeTimeout(4, TimeUnit.SECONDS).callTimeout(8, TimeUnit.SECONDS)
            .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).build();
    private ScheduledFuture<?> pending;
    private Call inFlight;
    private long revision;
    private boolean connected;
    private boolean closed;

    ProBotPresenceReporter(ProBotPresenceSession session, String baseUrl, long intervalMs) {
        this.session = session;
        this.url = baseUrl + "/heartbeat";
        this.intervalMs = intervalMs;
        // Cancelled delayed heartbeats are dropped from the queue instead of lingering until they
        // are due.
        worker.setRemoveOnCancelPolicy(true);
    }

    /**
     * The interval is between 30 and 35 seconds. Any load failure yields null, so callers must
     * handle a null reporter.
     */
    public static ProBotPresenceReporter create(Context context) {
        try {
            return new ProBotPresenceReporter(loadSession(context), BASE_URL,
                    30_000L + (long) (Math.random() * 5_000.0));
        } catch (IOException | JSONException | RuntimeException ignored) { return null; }
    }

    /** Loads or creates the installation id and stores it with an incremented generation. */
    static ProBotPresenceSession loadSession(Context context)
            throws IOException, JSONException {
        AtomicFile file = new AtomicFile(
                new File(context.getNoBackupFilesDir(), "probot-presence.json"));
        String identifier = UUID.randomUUID().toString();
        long generation = 1;
        // On a first run a fresh random id is kept with generation 1. Later runs reuse the stored
        // id and add one, so a stored 4 becomes 5. A malformed id or a generation below 1 or above
        // the largest integer a double holds exactly makes the load fail.
        if (file.getBaseFile().exists()) {
            JSONObject stored = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
            identifier = UUID.fromString(stored.getString("id")).toString();
            generation = stored.getLong("generation") + 1;
            if (generation < 1 || generation > 9_007_199_254_740_991L)
                throw new IOException("Invalid generation");
        }
        JSONObject next = new JSONObject().put("id", identifier).put("generation", generation);
        // If the write fails, `failWrite` discards the partial file and the previous contents stay
        // in place.
        FileOutputStream output = file.startWrite();
        try {
            output.write(next.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (IOException error) {
            file.failWrite(output);
            throw error;
        }
        return new ProBotPresenceSession(identifier, generation);
    }

    public synchronized void setConnected(boolean active) {
        // Repeated calls with the same state, or calls after close, send nothing.
        if (closed || connected == active) return;
        connected = active;
        long edge = ++revision;
        // `cancel(false)` does not interrupt a running delivery. Such a delivery notices the
        // changed revision itself and stops.
        if (pending != null) pending.cancel(false);
        if (inFlight != null) inFlight.cancel();
        // The event is numbered here, under the lock, so sequence numbers follow the order of
        // state changes.
        ProBotPresenceSession.Event event = session.next(active);
        pending = worker.schedule(() -> deliver(event, edge), 0, TimeUnit.MILLISECONDS);
    }

    private void deliver(ProBotPresenceSession.Event event, long edge) {
        try {
            JSONObject body = new JSONObject().put("installationId", event.installationId)
                    .put("generation", event.generation).put("sequence", event.sequence)
                    .put("connected", event.connected);
            Call call;
            synchronized (this) {
                // The revision is checked immediately before creating the call, so a superseded
                // task never starts a request.
                if (revision != edge) return;
                inFlight = call = http.newCall(new Request.Builder().url(url)
                        .header("Cache-Control", "no-store")
                        .post(RequestBody.create(body.toString(), MediaType.get("application/json")))
                        .build());
            }
            // The response is closed at once and its status is ignored. Network and JSON failures
            // are swallowed.
            try (Response ignored = call.execute()) { }
        } catch (IOException | JSONException | RuntimeException ignored) {
        } finally {
            // While still connected and not superseded, keep sending periodic heartbeats.
            synchronized (this) {
                inFlight = null;
                // This also runs after a failed request, so heartbeats continue through errors.
                // The next event's sequence number is taken when it is scheduled, not when it is
                // sent.
                if (!closed && connected && revision == edge) {
                    ProBotPresenceSession.Event next = session.next(true);
                    pending = worker.schedule(() -> deliver(next, edge), intervalMs,
                            TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    @Override public synchronized void close() {
        if (closed) return;
        // This must precede `closed = true`, because `setConnected` ignores calls after close.
        // After `shutdown` the executor still runs already queued delayed tasks by default, so the
        // disconnect delivery goes out, and `closed` stops any reschedule.
        setConnected(false);
        closed = true;
        worker.shutdown();
    }
}
