package dev.cydavo.ac;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import standin.StandInServer;

/** Plays console lines on the stand-in server with the real plugin and returns what it printed. */
final class Scenario {
    private Scenario() {}

    /** A running server's console: lines go in as the test goes on. */
    interface Console {
        /** Sends the lines, then waits (30 s at most) until the output holds `part` `times` times; returns the output so far. */
        String send(String part, int times, String... lines) throws Exception;
    }

    interface Body { void run(Console console) throws Exception; }

    static String play(Path root, String... lines) {
        // All lines go in at once, each ended by a newline, so the last command is read too before
        // the input ends.
        return capture(output -> StandInServer.run(new StringReader(String.join("\n", lines) + "\n"), root.toFile()));
    }

    /** Runs the server on its own thread while body feeds it lines; `stop` follows body. Returns what it printed. */
    static String live(Path root, Body body) {
        return capture(output -> {
            PipedWriter lines = new PipedWriter();
            // The pipe holds 65,536 chars (1 << 16); a larger batch blocks the writer until the
            // server reads.
            PipedReader input = new PipedReader(lines, 1 << 16);
            Thread server = new Thread(() -> StandInServer.run(input, root.toFile()));
            server.start();
            try {
                body.run((part, times, more) -> {
                    lines.write(String.join("\n", more) + "\n");
                    lines.flush();
                    // Polls every 20 ms. If the count is not reached within 30 s it returns
                    // anyway, so the caller's asserts report the miss.
                    for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(20))
                        if (count(output.toString(StandardCharsets.UTF_8), part) >= times) break;
                    return output.toString(StandardCharsets.UTF_8);
                });
            } finally {
                // This is in finally so the server thread gets stop and ends even when body
                // throws. The join waits at most 30 s.
                lines.write("stop\n");
                lines.close();
                server.join(30_000);
            }
        });
    }

    private interface Captured { void run(ByteArrayOutputStream output) throws Exception; }

    private static String capture(Captured body) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // System.out is process-wide, so everything printed during body, from any thread, lands in
        // this buffer.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            body.run(buffer);
        } catch (Exception exception) {
            // Checked exceptions are wrapped so callers need no throws clause; the finally still
            // restores System.out.
            throw new IllegalStateException(exception);
        } finally {
            System.setOut(original);
        }
        String output = buffer.toString(StandardCharsets.UTF_8);
        // Echoed to the real stdout after restoring it, so the test log still shows the run.
        original.print(output);
        return output;
    }

    /**
     * Writes plugins/CydavoAC/config.yml under root: the packaged config.yml with safety.* relaxed, so that checks keep
     * running on a busy test machine (within the ranges Settings accepts), then each "old|new" edit.
     */
    static Path config(Path root, String... edits) throws IOException {
        // These replacements must match the packaged text exactly. Unlike the edits below, a miss
        // is not asserted and leaves the value unchanged.
        String config = Files.readString(Path.of("src/main/resources/config.yml")).replace("min-tps: 18.5", "min-tps: 10")
            .replace("max-tick-ms: 150", "max-tick-ms: 1000").replace("recovery-ms: 5000", "recovery-ms: 1000");
        for (String edit : edits) {
            // Limit 2 means only the first | separates, so the new text may hold more.
            String[] pair = edit.split("\\|", 2);
            // An edit whose old text is absent fails the test instead of being skipped.
            assertTrue(config.contains(pair[0]), pair[0]);
            config = config.replace(pair[0], pair[1]);
        }
        Path data = Files.createDirectories(root.resolve("plugins/CydavoAC"));
        return Files.writeString(data.resolve("config.yml"), config);
    }

    /** All evidence logs under root, oldest first. */
    static String evidence(Path root) throws IOException {
        try (var files = Files.list(root.resolve("plugins/CydavoAC/logs"))) {
            StringBuilder all = new StringBuilder();
            // Sorted by file name, so "oldest first" holds only if the names sort in time order.
            for (Path file : files.filter(f -> f.getFileName().toString().startsWith("evidence-")).sorted().toList())
                all.append(Files.readString(file));
            return all.toString();
        }
    }

    /** The evidence lines of type violation, for one player and one check (null: any). */
    static List<String> violations(Path root, String player, String check) throws IOException {
        return evidence(root).lines().filter(line -> line.contains("\"type\":\"violation\"")
            && (player == null || line.contains("\"player\":\"" + player + "\"")) && (check == null || line.contains("\"check\":\"" + check + "\""))).toList();
    }

    /**
     * Quoted so part is literal. Limit -1 keeps trailing empties, so a match at the end counts.
     * Example: "abab" split on "ab" gives three parts, so the count is 2.
     */
    static int count(String text, String part) { return text.split(Pattern.quote(part), -1).length - 1; }
}
