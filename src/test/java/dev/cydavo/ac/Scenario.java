package dev.cydavo.ac;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import standin.StandInServer;

/** Plays console lines on the stand-in server with the real plugin and returns what it printed. */
final class Scenario {
    private Scenario() {}

    static String play(Path root, String... lines) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            StandInServer.run(new StringReader(String.join("\n", lines) + "\n"), root.toFile());
        } finally {
            System.setOut(original);
        }
        String output = buffer.toString(StandardCharsets.UTF_8);
        original.print(output);
        return output;
    }
}
