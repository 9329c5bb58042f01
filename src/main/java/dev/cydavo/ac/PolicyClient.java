/*
 * Fetches numeric tolerance policy from an HTTPS endpoint on a scheduled background thread,
 * validates it strictly and keeps the newest accepted revision in a volatile field that current()
 * reads, hiding it once it expires or the client closes. Each accepted body is also written to a
 * cache file, which seeds the rules on a refresh while none are held. start() must run before any
 * refresh happens, and close() stops the scheduler and aborts an in-flight connection.
 */
package dev.cydavo.ac;

import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/// Downloads small policy revisions over HTTPS and accepts only strict, fresh, in-range JSON.
final class PolicyClient implements AutoCloseable {
    private final AcContext plugin;
    private final EnforcementOptions options;
    /**
     * Written only by refresh and read from any thread; it stays null until a cache file or a
     * download parses.
     */
    private volatile Rules rules;
    private volatile String status = "disabled";
    private volatile boolean closed;
    /**
     * The connection of a running refresh, kept so close() can disconnect it from another thread.
     */
    private volatile HttpsURLConnection active;
    /**
     * Stays null when the API is disabled, which close() checks for.
     */
    private ScheduledExecutorService scheduler;

    record Rules(long revision, Instant expiresAt,
                 double reachTolerance, double hitboxPadding, double movementTolerance) {
    }

    PolicyClient(AcContext plugin, EnforcementOptions options) {
        this.plugin = plugin;
        this.options = options;
    }

    /**
     * Accepts only https URLs with a host, no user info, query or fragment, a default or 443 port,
     * and a path ending in /v1/policy.json. A null or unparsable candidate, and the mismatch
     * thrown inside, all surface as the same IllegalArgumentException; an explicit :8443 port, for
     * example, is rejected.
     */
    static URI validateEndpoint(String candidate) {
        try {
            URI endpoint = URI.create(candidate);
            if (!"https".equalsIgnoreCase(endpoint.getScheme()) || endpoint.getHost() == null
                    || endpoint.getRawUserInfo() != null || endpoint.getRawQuery() != null
                    || endpoint.getFragment() != null || endpoint.getPort() != -1
                    && endpoint.getPort() != 443 || !endpoint.getPath().endsWith("/v1/policy.json")) {
                throw new IllegalArgumentException("Invalid API endpoint");
            }
            return endpoint;
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("API endpoint must be an HTTPS /v1/policy.json URL");
        }
    }

    void start() {
        if (!options.apiEnabled()) {
            return;
        }
        status = "starting";
        // Two threads let the six-second disconnect task run while a refresh occupies the other
        // thread.
        scheduler = Executors.newScheduledThreadPool(2, task -> {
            Thread thread = new Thread(task, "CydavoAC-policy");
            thread.setDaemon(true);
            return thread;
        });
        // Fixed delay times each refresh from the end of the previous one, so refreshes never
        // overlap; the zero initial delay runs the first one at once.
        scheduler.scheduleWithFixedDelay(this::refresh, 0L, options.refreshSeconds(), TimeUnit.SECONDS);
    }

    /// Never returns expired policy or policy of a closed client.
    Rules current() {
        Rules value = rules;
        return closed || value == null || !Instant.now().isBefore(value.expiresAt()) ? null : value;
    }

    String status() {
        // When rules were loaded but have expired, reports the expired fallback instead of the
        // last stored status, which may still read online.
        return rules == null || current() != null ? status : "expired-local-defaults";
    }

    private void refresh() {
        if (closed) {
            return;
        }
        Path cache = plugin.getDataFolder().toPath().resolve("api-policy-cache.json");
        try {
            // The cache is read only while no rules are held; a file over 16,384 bytes, or one
            // that fails parse or has already expired, is skipped without a status change.
            if (rules == null && Files.isRegularFile(cache) && Files.size(cache) <= 16_384L) {
                rules = parse(Files.readString(cache), Instant.now());
            }
        } catch (Exception ignored) {}
        HttpsURLConnection connection = null;
        ScheduledFuture<?> lifetime = null;
        try {
            // The endpoint is validated on each refresh, so a bad configured value ends in the
            // catch below and marks the status offline.
            connection = (HttpsURLConnection) validateEndpoint(options.endpoint()).toURL().openConnection();
            active = connection;
            HttpsURLConnection request = connection;
            // The read timeout applies per read, so slow trickled data could outlast it; this task
            // disconnects after six seconds in any case and is cancelled in finally.
            lifetime = scheduler.schedule(request::disconnect, 6L, TimeUnit.SECONDS);
            connection.setConnectTimeout(2_000);
            connection.setReadTimeout(3_000);
            // Redirects are not followed, so a 3xx response fails the 200 check instead of being
            // fetched from another location.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "CydavoAC/2.6.0-rc.1");
            String token = System.getenv(options.tokenEnv());
            // A missing or blank token simply sends no authorization header, while one over 4,096
            // characters or containing a line break aborts the refresh.
            if (token != null && !token.isBlank()) {
                if (token.length() > 4_096 || token.indexOf('\n') >= 0 || token.indexOf('\r') >= 0) {
                    throw new IOException("Invalid service token");
                }
                connection.setRequestProperty("OAI-Sites-Authorization", "Bearer " + token);
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("API HTTP status");
            }
            String contentType = connection.getContentType();
            if (contentType == null
                    || !contentType.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                throw new IOException("API content type");
            }
            byte[] bytes;
            try (InputStream input = connection.getInputStream()) {
                // Reading one byte past the limit tells an exactly 16,384-byte body apart from a
                // longer one without buffering the rest.
                bytes = input.readNBytes(16_385);
            }
            if (bytes.length > 16_384) {
                throw new IOException("API body limit");
            }
            String body = new String(bytes, StandardCharsets.UTF_8);
            Rules parsed = parse(body, Instant.now());
            Rules known = rules;
            // Only a lower revision is refused; an equal one passes and rewrites the cache, so
            // with 5 held, 5 passes and 4 fails.
            if (known != null && parsed.revision() < known.revision()) {
                throw new IOException("API revision rollback");
            }
            // Checked after the slow network steps so that a client closed meanwhile neither
            // writes the cache nor changes its rules.
            if (closed) {
                return;
            }
            // Writing a sibling temp file and then moving it keeps readers from seeing a
            // half-written cache; without atomic moves it falls back to a plain replace.
            Path temp = cache.resolveSibling("api-policy-cache.tmp");
            Files.writeString(temp, body, StandardCharsets.UTF_8);
            try {
                Files.move(temp, cache, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temp, cache, StandardCopyOption.REPLACE_EXISTING);
            }
            // Rules change only after the cache write succeeds, so a failed write keeps the old
            // rules and lands in the catch.
            rules = parsed;
            status = "online";
        } catch (Exception exception) {
            // The status tells whether unexpired rules remain; the audit is skipped once closed,
            // since close() disconnecting the connection makes the request fail.
            status = current() == null ? "offline-local-defaults" : "offline-valid-cache";
            if (!closed) {
                plugin.audit("api-policy-unavailable", Map.of("errorClass",
                        exception.getClass().getSimpleName(), "fallback", status));
            }
        } finally {
            // Runs on every path, including the early return after close, and clearing active
            // keeps close() from disconnecting a finished request.
            if (lifetime != null) {
                lifetime.cancel(false);
            }
            if (connection != null) {
                connection.disconnect();
            }
            active = null;
        }
    }

    /**
     * Requires one flat, strict JSON object with exactly seven distinct known keys: schema 1,
     * pluginMajor 2, revision at least 1, an ISO-8601 expiresAt after now and no more than 90 days
     * ahead, and three tolerances within their ranges.
     */
    static Rules parse(String body, Instant now) throws IOException {
        if (body == null || body.length() > 16_384) {
            throw new IOException("Policy size");
        }
        long schema = -1L;
        long pluginMajor = -1L;
        long revision = -1L;
        Instant expiresAt = null;
        double reach = Double.NaN;
        double hitbox = Double.NaN;
        double movement = Double.NaN;
        Set<String> keys = new HashSet<>();
        try (JsonReader reader = new JsonReader(new StringReader(body))) {
            reader.setStrictness(Strictness.STRICT);
            reader.setNestingLimit(4);
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (!keys.add(key)) {
                    throw new IOException("Duplicate policy key");
                }
                if (key.equals("expiresAt")) {
                    if (reader.peek() != JsonToken.STRING) {
                        throw new IOException("Invalid expiry type");
                    }
                    expiresAt = Instant.parse(reader.nextString());
                    continue;
                }
                // Every key besides expiresAt must hold a JSON number, so a string or null fails
                // here and an unknown key fails in the default branch.
                if (reader.peek() != JsonToken.NUMBER) {
                    throw new IOException("Invalid policy value type");
                }
                switch (key) {
                    case "schema" -> schema = reader.nextLong();
                    case "pluginMajor" -> pluginMajor = reader.nextLong();
                    case "revision" -> revision = reader.nextLong();
                    case "reachTolerance" -> reach = reader.nextDouble();
                    case "hitboxPadding" -> hitbox = reader.nextDouble();
                    case "movementTolerance" -> movement = reader.nextDouble();
                    default -> throw new IOException("Unknown policy key");
                }
            }
            reader.endObject();
            // Rejects anything after the closing brace, such as a second object.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IOException("Trailing policy data");
            }
        } catch (RuntimeException exception) {
            throw new IOException("Malformed policy", exception);
        }
        // Seven keys together with the default branch means every field was set; an expiry 91 days
        // ahead fails even when all other values are valid.
        if (keys.size() != 7 || schema != 1L || pluginMajor != 2L || revision < 1L
                || expiresAt == null || !expiresAt.isAfter(now)
                || expiresAt.isAfter(now.plusSeconds(90L * 24L * 60L * 60L))
                || !range(reach, 0.015D, 0.15D) || !range(hitbox, 0.020D, 0.15D)
                || !range(movement, 0.035D, 0.15D)) {
            throw new IOException("Unsupported or unsafe policy");
        }
        return new Rules(revision, expiresAt, reach, hitbox, movement);
    }

    private static boolean range(double value, double minimum, double maximum) {
        // NaN marks an unset value and fails isFinite, as do infinities; both bounds are
        // inclusive, so 0.15 passes and 0.151 fails.
        return Double.isFinite(value) && value >= minimum && value <= maximum;
    }

    @Override
    public void close() {
        // Setting closed first stops a running refresh from storing results before its connection
        // is aborted and the scheduler threads are interrupted.
        closed = true;
        HttpsURLConnection connection = active;
        if (connection != null) {
            connection.disconnect();
        }
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }
}
