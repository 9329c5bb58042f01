/*
 * Checks the policy API from fetch to parse: a policy served over HTTPS on localhost is applied
 * and cached, and an unreachable, refused or rolled-back policy falls back to the cache or local
 * values. certificate() runs keytool once to make a self-signed EC key and a trust store in the
 * shared static tls directory, then points the JVM's default trust store at it so the plugin's
 * HTTPS client accepts the local server. play turns the API on with a loose local reach of 0.15,
 * serves the given JSON through PolicyServer, and replays the HIT script. Whether the hit is
 * cancelled, plus the evidence and cache file left in the root, shows which tolerance took effect.
 * The last two tests call PolicyClient.parse and validateEndpoint directly.
 */
package dev.cydavo.ac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsServer;

import standin.PolicyServer;

/** The policy API against the HTTPS stand-in (standin.PolicyServer) on localhost:443, as README starts it. */
class PolicyApiTest {
    @TempDir static Path tls;
    @TempDir Path root;
    /**
     * Captured once, so every expiry in this class is measured from the same instant.
     */
    static final Instant NOW = Instant.now();
    // A hit at 3.08 blocks from the hitbox: within reach 3 + local 0.15, past reach 3 + policy 0.015.
    static final String[] HIT = {"join A", "join V", "teleport V 0.5 64 3.915", "tick 50",
        "move A 0.5 64 0.5 0 0 true", "swing A", "attack A V", "tick 5", "stop"};

    @BeforeAll
    static void certificate() throws Exception {
        // The certificate's SAN is localhost, which matches the endpoint host, so the hostname
        // check passes.
        keytool("-genkeypair", "-alias", "localhost", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keystore", "policy.p12", "-storetype", "PKCS12", "-storepass", "changeit");
        keytool("-exportcert", "-alias", "localhost", "-keystore", "policy.p12", "-storepass", "changeit", "-file", "localhost.cer");
        keytool("-importcert", "-noprompt", "-alias", "localhost", "-file", "localhost.cer", "-keystore", "trust.p12",
            "-storetype", "PKCS12", "-storepass", "changeit");
        // These system properties set the JVM-wide default trust store and must be in place before
        // the first TLS connection.
        System.setProperty("javax.net.ssl.trustStore", tls.resolve("trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        // Runs in the tls directory so the relative keystore and certificate names land there;
        // stderr is merged into the output, which is read before waitFor so a full pipe cannot
        // stall keytool.
        Process process = new ProcessBuilder(command).directory(tls.toFile()).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), out);
    }

    static String policy(long revision, Instant expires, String extra) {
        // extra goes inside the object before the closing brace, so it has to start with a comma.
        return "{\"schema\":1,\"pluginMajor\":2,\"revision\":" + revision + ",\"expiresAt\":\"" + expires
            + "\",\"reachTolerance\":0.015,\"hitboxPadding\":0.035,\"movementTolerance\":0.06" + extra + "}";
    }

    /** Plays HIT in dir with the api on (local reach tolerance 0.15), the stand-in serving policy, or down if null. */
    static String play(Path dir, String policy) throws Exception {
        // The first edit loosens the local reach tolerance; the second turns the API on and points
        // it at localhost.
        Scenario.config(dir, "reach-tolerance: 0.03|reach-tolerance: 0.15", "  enabled: false\n  endpoint: \"https://policy.example/v1/policy.json\"|"
            + "  enabled: true\n  endpoint: \"https://localhost/v1/policy.json\"");
        // With no server running the fetch cannot connect, which gives the down case.
        if (policy == null) return Scenario.play(dir, HIT);
        Path file = Files.writeString(dir.resolve("policy.json"), policy);
        HttpsServer server = PolicyServer.start(file, tls.resolve("policy.p12"), "changeit".toCharArray());
        // The server is stopped even when the play throws, so a later test can bind the same port.
        try { return Scenario.play(dir, HIT); } finally { server.stop(0); }
    }

    @Test
    void freshPolicyIsCachedAndItsTighterReachCancelsTheHit() throws Exception {
        String valid = policy(3, NOW.plus(30, ChronoUnit.DAYS), "");
        String out = play(root, valid);
        assertTrue(out.contains("policy GET /v1/policy.json 200"), out);
        // The cache file holds the served body byte for byte.
        assertEquals(valid, Files.readString(root.resolve("plugins/CydavoAC/api-policy-cache.json")));
        String evidence = Scenario.evidence(root);
        assertTrue(evidence.contains("\"check\":\"Reach\""), evidence);
        // Reach evidence and no damage to V show that the policy's 0.015 tolerance, not the local
        // 0.15, judged the 3.08 hit.
        assertFalse(out.contains("damage V"), out);
    }

    @Test
    void refusedOrMissingPolicyFallsBack() throws Exception {
        // Server down: local values, the hit stands.
        Path down = root.resolve("down");
        String out = play(down, null);
        assertTrue(out.contains("damage V 1.0 ENTITY_ATTACK"), out);
        String evidence = Scenario.evidence(down);
        assertTrue(evidence.contains("\"type\":\"api-policy-unavailable\"") && evidence.contains("offline-local-defaults"), evidence);
        // An unknown key: refused, nothing cached, local values.
        Path unknown = root.resolve("unknown");
        // The server still answers 200, but the unknown "kick" key makes the client reject the
        // body.
        out = play(unknown, policy(3, NOW.plus(30, ChronoUnit.DAYS), ",\"kick\":1"));
        assertTrue(out.contains("policy GET /v1/policy.json 200") && out.contains("damage V 1.0 ENTITY_ATTACK"), out);
        evidence = Scenario.evidence(unknown);
        assertTrue(evidence.contains("offline-local-defaults"), evidence);
        assertFalse(Files.exists(unknown.resolve("plugins/CydavoAC/api-policy-cache.json")));
        // A rollback below the cached revision: refused, the cache stays and still applies.
        Path rollback = root.resolve("rollback");
        // The cache is seeded with revision 5 before the run, so the served revision 4 counts as a
        // rollback.
        Path cache = Files.createDirectories(rollback.resolve("plugins/CydavoAC")).resolve("api-policy-cache.json");
        String cached = policy(5, NOW.plus(30, ChronoUnit.DAYS), "");
        Files.writeString(cache, cached);
        out = play(rollback, policy(4, NOW.plus(30, ChronoUnit.DAYS), ""));
        evidence = Scenario.evidence(rollback);
        assertTrue(evidence.contains("offline-valid-cache") && evidence.contains("\"check\":\"Reach\""), evidence);
        assertEquals(cached, Files.readString(cache));
    }

    @Test
    void parseRefusesLooseStaleOrUnsafePolicies() throws Exception {
        Instant later = NOW.plus(30, ChronoUnit.DAYS);
        PolicyClient.Rules rules = PolicyClient.parse(policy(7, later, ""), NOW);
        assertEquals(7, rules.revision());
        assertEquals(0.015, rules.reachTolerance());
        // In turn: an unknown key, a duplicate revision, already expired, expiring 91 days ahead,
        // revision 0, reach 0.2, schema 2, revision as a string, a missing field, trailing data,
        // an unquoted key, an array, and an empty body.
        for (String bad : List.of(policy(7, later, ",\"extra\":1"), policy(7, later, ",\"revision\":8"),
                policy(7, NOW.minusSeconds(1), ""), policy(7, NOW.plus(91, ChronoUnit.DAYS), ""), policy(0, later, ""),
                policy(7, later, "").replace("0.015", "0.2"), policy(7, later, "").replace("\"schema\":1", "\"schema\":2"),
                policy(7, later, "").replace("\"revision\":7", "\"revision\":\"7\""), policy(7, later, "").replace(",\"movementTolerance\":0.06", ""),
                policy(7, later, "") + "{}", policy(7, later, "").replace("\"schema\"", "schema"), "[]", "")) {
            assertThrows(IOException.class, () -> PolicyClient.parse(bad, NOW), bad);
        }
        // 16,385 characters is one past 16,384; size alone is enough to refuse it.
        assertThrows(IOException.class, () -> PolicyClient.parse(" ".repeat(16_385), NOW));
    }

    @Test
    void validateEndpointTakesOnlyHttpsPolicyUrlsOnPort443() {
        assertEquals("localhost", PolicyClient.validateEndpoint("https://localhost/v1/policy.json").getHost());
        // An explicit port 443 and a longer path ending in policy.json are both accepted.
        PolicyClient.validateEndpoint("https://policy.example:443/api/v1/policy.json");
        // Refused in turn: plain http, another port, a query, a fragment, user info, a path not
        // ending in policy.json, no host, and text that is not a URL.
        for (String bad : List.of("http://localhost/v1/policy.json", "https://localhost:8443/v1/policy.json",
                "https://localhost/v1/policy.json?x=1", "https://localhost/v1/policy.json#top", "https://user@localhost/v1/policy.json",
                "https://localhost/v1/policy", "https:///v1/policy.json", "not a url")) {
            assertThrows(IllegalArgumentException.class, () -> PolicyClient.validateEndpoint(bad), bad);
        }
    }
}
