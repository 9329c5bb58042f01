/*
 * Writes evidence records as JSON lines into one file per UTC day without blocking callers. record
 * builds a line on the calling thread and offers it to a bounded queue of 4096, and a single
 * daemon worker drains the queue, opens a new file whenever the UTC date changes and deletes files
 * older than the retention period at that moment. close asks the worker to stop and waits up to 2
 * seconds for it to drain. Lines refused by a full queue, or left behind when the worker ends, are
 * added to the dropped count.
 */
package dev.cydavo.ac;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public final class EvidenceLog implements AutoCloseable {
    private final ArrayBlockingQueue<String> queue = new ArrayBlockingQueue<>(4096);
    private final AtomicLong dropped = new AtomicLong();
    private final Path directory;
    private final int retentionDays;
    private final Logger logger;
    private final Thread worker;
    private volatile boolean running = true;

    public EvidenceLog(Path directory, int retentionDays, Logger logger) throws IOException {
        this.directory = directory;
        this.retentionDays = retentionDays;
        this.logger = logger;
        Files.createDirectories(directory);
        worker = new Thread(this::run, "CydavoAC-evidence-writer");
        worker.setDaemon(true);
        worker.start();
    }

    public void record(String type, Map<String, ?> fields) {
        // Numbers and booleans are written bare, while every other value, null included, is turned
        // into text by String.valueOf and quoted through Text.json.
        StringBuilder json = new StringBuilder("{\"time\":")
                .append(Text.json(Instant.now().toString())).append(",\"type\":").append(Text.json(type));
        for (Map.Entry<String, ?> field : fields.entrySet()) {
            json.append(',').append(Text.json(field.getKey())).append(':');
            Object value = field.getValue();
            if (value instanceof Number || value instanceof Boolean) json.append(value);
            else json.append(Text.json(String.valueOf(value)));
        }
        // Never block the caller; count lines lost to a full queue
        if (!queue.offer(json.append('}').toString())) dropped.incrementAndGet();
    }

    public long dropped() {
        return dropped.get();
    }

    private void run() {
        BufferedWriter writer = null;
        LocalDate currentDay = null;
        try {
            // After close clears running, the loop keeps going until the queue is empty, so
            // pending lines are still written.
            while (running || !queue.isEmpty()) {
                String line;
                try {
                    // The one-second timeout lets the loop notice running turning false, and the
                    // interrupt sent by close lands here and simply rechecks the loop condition.
                    line = queue.poll(1, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                    continue;
                }
                if (line == null) {
                    // An idle second flushes anything still buffered.
                    if (writer != null) writer.flush();
                    continue;
                }
                // One file per UTC day
                LocalDate day = LocalDate.now(ZoneOffset.UTC);
                if (!day.equals(currentDay)) {
                    if (writer != null) writer.close();
                    Path file = directory.resolve("evidence-" + day + ".jsonl");
                    // Opening in append mode lets a restart on the same day continue the existing
                    // file.
                    writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    currentDay = day;
                    // Cleanup runs whenever a day's file is opened, including the first file after
                    // startup.
                    cleanup(day);
                }
                writer.write(line);
                writer.newLine();
                // Flushing only once the queue is empty batches a burst of lines into one write.
                if (queue.isEmpty()) writer.flush();
            }
        } catch (IOException exception) {
            // Any write or cleanup failure ends the worker, and the finally block then counts the
            // unwritten lines as dropped.
            logger.severe("Журнал CydavoAC недоступен: " + exception.getMessage());
        } finally {
            if (writer != null) try {
                writer.close();
            } catch (IOException ignored) {
            }
            running = false;
            if (!queue.isEmpty()) {
                dropped.addAndGet(queue.size());
                queue.clear();
            }
        }
    }

    private void cleanup(LocalDate today) throws IOException {
        try (var files = Files.list(directory)) {
            // Only names of exactly this form are considered; the date starts after the
            // nine-character prefix. With a retention of 7 days on the 10th, files from the 2nd or
            // earlier are deleted and the 3rd is kept.
            for (Path file : files.filter(path -> path.getFileName().toString().matches("evidence-\\d{4}-\\d{2}-\\d{2}\\.jsonl")).toList()) {
                String name = file.getFileName().toString();
                try {
                    LocalDate date = LocalDate.parse(name.substring(9, 19));
                    if (date.isBefore(today.minusDays(retentionDays))) Files.deleteIfExists(file);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    @Override
    public void close() {
        // Clearing running before the interrupt ensures the woken worker sees the stop request.
        running = false;
        worker.interrupt();
        try {
            worker.join(2_000);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
