/*
 * Serializes records on the caller's thread and hands them as UTF-8 JSON lines to a bounded queue.
 * A single daemon worker drains that queue in order, writing lines to UTF-day, size-capped files
 * and answering flush barriers and zip export requests between them. Atomic counters and volatile
 * flags are shared with status(), while the open stream, current file and serials are touched only
 * by the worker. Records refused for lack of queue room are counted and later reported to disk as
 * an "audit-loss" line. close() stops intake, and the worker keeps draining what is already queued
 * before it exits.
 */
package dev.cydavo.ac;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class AuditJournal implements AutoCloseable {
    public static final String VERSION = "2.6.0-rc.1";
    private static final int SCHEMA = 1;
    /**
     * Compared against the JSON length in chars, not encoded bytes.
     */
    private static final int MAX_LINE = 65536;
    /**
     * Caps the summed byte size of queued Event lines; Export and Barrier jobs are not counted
     * here.
     */
    private static final int MAX_QUEUE_BYTES = 8 * 1024 * 1024;
    private final Path directory;
    private final Path exports;
    private final AuditOptions options;
    private final Logger logger;
    /**
     * Its first 8 characters go into file names, which are lowercase hex and so match the pattern
     * in logFiles.
     */
    private final String run = UUID.randomUUID().toString();
    private final ArrayBlockingQueue<Job> queue;
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong written = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();
    private final AtomicLong removedFiles = new AtomicLong();
    private final AtomicLong queuedBytes = new AtomicLong();
    private final Thread worker;
    /**
     * Guarded by the lock on record(); it is consumed even when the record is then dropped, so
     * dropped records leave gaps in seq.
     */
    private long sequence;
    private volatile boolean running = true, healthy = true;
    private volatile String lastError = "";
    /**
     * Written only by the worker; volatile so status() callers see recent values.
     */
    private volatile long diskBytes;
    private OutputStream output;
    /**
     * reportedDrops is the dropped total already written out in a loss line.
     */
    private long fileBytes, lastFlushed, reportedDrops;
    private int fileSerial, exportSerial;
    private LocalDate day;
    private Path active;

    public AuditJournal(Path directory, Path exports, AuditOptions options, Logger logger) throws IOException {
        // Defaults the queue to 4096 jobs.
        this(directory, exports, options, logger, 4096);
    }

    /**
     * The worker starts last, after every final field is set; its first action is a cleanup pass.
     */
    AuditJournal(Path directory, Path exports, AuditOptions options, Logger logger, int queueCapacity) throws IOException {
        this.directory = directory; this.exports = exports; this.options = options; this.logger = logger;
        Files.createDirectories(directory); Files.createDirectories(exports);
        if (Files.isSymbolicLink(directory) || Files.isSymbolicLink(exports)) throw new IOException("Symbolic audit directory");
        queue = new ArrayBlockingQueue<>(queueCapacity);
        worker = new Thread(this::loop, "CydavoAC-audit"); worker.setDaemon(true); worker.start();
    }

    /**
     * Returns the assigned seq, or 0 when the journal is stopped or the line could not be queued.
     */
    public synchronized long record(String type, Map<String, ?> data) {
        if (!running) return 0;
        long seq = ++sequence;
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("schema", SCHEMA); envelope.put("build", VERSION); envelope.put("run", run); envelope.put("seq", seq);
        envelope.put("utc", Instant.now().toString()); envelope.put("monoMs", Clock.now()); envelope.put("type", type); envelope.put("data", data);
        String json = AuditJson.json(envelope);
        if (json.length() > MAX_LINE) {
            // Keeps the envelope but swaps data for a marker, e.g. a 70,000-char record becomes
            // {recordTruncated:true, originalChars:70000}; the re-serialized line is not checked
            // again.
            envelope.put("data", Map.of("recordTruncated", true, "originalChars", json.length()));
            json = AuditJson.json(envelope);
        }
        byte[] line = (json + "\n").getBytes(StandardCharsets.UTF_8);
        // Also bound memory, not only record count: large decoded payloads cannot exhaust the heap.
        if (queuedBytes.addAndGet(line.length) > MAX_QUEUE_BYTES) { queuedBytes.addAndGet(-line.length); dropped.incrementAndGet(); return 0; }
        // offer fails once the queue holds its capacity in jobs; the byte reservation made above
        // is then handed back.
        if (!queue.offer(new Event(line))) { queuedBytes.addAndGet(-line.length); dropped.incrementAndGet(); return 0; }
        return seq;
    }

    /**
     * Reads each value separately without the lock, so the snapshot is not mutually consistent.
     */
    public Map<String, Object> status() {
        return Map.ofEntries(Map.entry("run", run), Map.entry("queued", queue.size()), Map.entry("written", written.get()),
            Map.entry("dropped", dropped.get()), Map.entry("ioErrors", errors.get()), Map.entry("healthy", healthy),
            Map.entry("lastErrorClass", lastError), Map.entry("diskBytes", diskBytes), Map.entry("removedFiles", removedFiles.get()),
            Map.entry("running", running), Map.entry("queuedBytes", queuedBytes.get()));
    }

    /**
     * The environment map is serialized on the caller thread; because the queue is FIFO, the
     * export includes every event queued before it.
     */
    public synchronized CompletableFuture<Path> export(Map<String, ?> environment) {
        CompletableFuture<Path> future = new CompletableFuture<>();
        if (!running || !queue.offer(new Export(AuditJson.json(environment), future))) future.completeExceptionally(new IOException("Audit export queue unavailable"));
        return future;
    }

    /**
     * Completes once all earlier jobs are written and the buffer is flushed to the file.
     */
    synchronized CompletableFuture<Void> flush() {
        CompletableFuture<Void> future = new CompletableFuture<>();
        if (!running || !queue.offer(new Barrier(future))) future.completeExceptionally(new IOException("Audit flush queue unavailable"));
        return future;
    }

    /**
     * Polls every 250 ms so idle periods still flush buffered output and so a stop is noticed.
     */
    private void loop() {
        try {
            cleanupOrReport();
            while (running || !queue.isEmpty()) {
                // An interrupt from close() just re-tests the loop condition; with running false
                // the loop ends only when the queue is empty.
                Job job; try { job = queue.poll(250, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) { continue; }
                try {
                    // The byte reservation is released before writing so a failed write still
                    // frees it; writeLoss runs first so a loss marker precedes the next line.
                    if (job instanceof Event event) { queuedBytes.addAndGet(-event.line().length); writeLoss(); writeLine(event.line()); written.incrementAndGet(); }
                    else if (job instanceof Barrier barrier) { writeLoss(); flushOutput(); barrier.future().complete(null); }
                    else if (job instanceof Export request) { writeLoss(); closeOutput(); request.future().complete(createExport(request.metadata())); }
                    // Flushes on an idle poll, or once 1000 has passed on Clock.now() since the
                    // last flush.
                    if (output != null && (job == null || Clock.now() - lastFlushed >= 1000)) flushOutput();
                    if (job != null) { healthy = true; lastError = ""; }
                } catch (IOException | RuntimeException e) {
                    failure(e);
                    // A failed event is counted as dropped, so it shows up in the next loss line.
                    if (job instanceof Event) dropped.incrementAndGet();
                    if (job instanceof Export request) request.future().completeExceptionally(e);
                    if (job instanceof Barrier barrier) barrier.future().completeExceptionally(e);
                    // Dropping the stream makes the next write open a fresh file under CREATE_NEW
                    // instead of reusing a stream in an unknown state.
                    try { closeOutput(); } catch (IOException ignored) { }
                }
            }
        } catch (RuntimeException fatal) { failure(fatal); }
        finally {
            // Anything still queued now gets an answer: futures fail and events are counted as
            // dropped with their bytes released.
            running = false;
            try { closeOutput(); } catch (IOException e) { failure(e); }
            Job job; while ((job = queue.poll()) != null) {
                if (job instanceof Export request) request.future().completeExceptionally(new IOException("Audit worker stopped"));
                else if (job instanceof Barrier barrier) barrier.future().completeExceptionally(new IOException("Audit worker stopped"));
                else if (job instanceof Event event) { queuedBytes.addAndGet(-event.line().length); dropped.incrementAndGet(); }
            }
        }
    }

    private void failure(Exception error) {
        healthy = false; lastError = error.getClass().getSimpleName();
        long count = errors.incrementAndGet();
        // Logs the first error and then every 100th, e.g. counts 1, 100, 200.
        if (count == 1 || count % 100 == 0) logger.warning("CydavoAC audit IO: " + lastError + "; diagnostics incomplete. Detection is unaffected.");
    }

    /**
     * The loss line carries no seq; e.g. dropped 5 with 2 already reported writes newDrops 3,
     * droppedTotal 5.
     */
    private void writeLoss() throws IOException {
        long current = dropped.get();
        if (current == reportedDrops) return;
        writeLine((AuditJson.json(Map.of("schema", SCHEMA, "build", VERSION, "run", run, "utc", Instant.now().toString(),
            "monoMs", Clock.now(), "type", "audit-loss", "data", Map.of("droppedTotal", current, "newDrops", current - reportedDrops))) + "\n").getBytes(StandardCharsets.UTF_8));
        reportedDrops = current;
    }

    /**
     * Rotates when no file is open, the UTC day has changed, or the line would overflow fileBytes;
     * e.g. with a 4 MiB limit, 4,194,000 written plus a 500-byte line gives 4,194,500 > 4,194,304,
     * so a new file opens. A line larger than the limit still goes into a fresh file.
     */
    private void writeLine(byte[] line) throws IOException {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        if (output == null || !today.equals(day) || fileBytes + line.length > options.fileBytes()) {
            closeOutput(); day = today;
            active = directory.resolve("audit-" + day + "-" + run.substring(0, 8) + "-" + String.format("%06d", ++fileSerial) + ".jsonl");
            // CREATE_NEW throws if the name already exists rather than appending.
            output = new BufferedOutputStream(Files.newOutputStream(active, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE), 65536);
            // Cleanup runs after active is set, so the new file is never among those deleted.
            fileBytes = 0; cleanupOrReport();
        }
        output.write(line); fileBytes += line.length; diskBytes += line.length;
    }

    private void flushOutput() throws IOException { if (output != null) output.flush(); lastFlushed = Clock.now(); }
    /**
     * The field is cleared before close, so a close that throws never leaves a closed stream in
     * use.
     */
    private void closeOutput() throws IOException { OutputStream value = output; output = null; if (value != null) value.close(); }

    /**
     * Oldest modification time first, with name as the tie-break; a file whose time cannot be read
     * sorts as time 0, i.e. first.
     */
    private List<Path> logFiles() throws IOException {
        try (Stream<Path> stream = Files.list(directory)) {
            return stream.filter(path -> path.getFileName().toString().matches("audit-\\d{4}-\\d{2}-\\d{2}-[a-f0-9]{8}-\\d{6}\\.jsonl"))
                .filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                .sorted(Comparator.comparingLong(AuditJournal::modified).thenComparing(path -> path.getFileName().toString())).toList();
        }
    }

    // A failed cleanup is reported and does not stop the journal.
    private void cleanupOrReport() { try { cleanup(); } catch (IOException | RuntimeException e) { failure(e); } }

    private void cleanup() throws IOException {
        List<Path> files = new ArrayList<>(logFiles());
        // retentionDays converted to milliseconds and subtracted from the wall clock.
        long used = 0, cutoff = System.currentTimeMillis() - options.retentionDays() * 86_400_000L;
        for (Path file : files) used += Files.size(file);
        int remainingFiles = files.size();
        for (Path file : files) {
            // Deletes oldest first while a file is past retention, the total exceeds diskBytes
            // minus one file, or more than 256 files remain. E.g. 64 MiB disk and 4 MiB files
            // delete until at most 60 MiB is left, leaving room for the active file to grow.
            if (!file.equals(active) && (Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS).toMillis() < cutoff || used > options.diskBytes() - options.fileBytes() || remainingFiles > 256)) {
                long size = Files.size(file); Files.delete(file); used -= size; remainingFiles--; removedFiles.incrementAndGet();
            }
        }
        // Replaces the running estimate with the measured total.
        diskBytes = used;
    }

    private Path createExport(String environmentJson) throws IOException {
        if (Files.isSymbolicLink(exports)) throw new IOException("Symbolic export directory");
        String fileName = "invizac-audit-" + Instant.now().toString().replace(":", "").replace(".", "-") + "-" + run.substring(0, 8)
            + "-" + (++exportSerial) + ".zip";
        // The zip is built under a .part name and only renamed once complete.
        Path target = exports.resolve(fileName), part = exports.resolve(fileName + ".part");
        List<Path> logs = new ArrayList<>(logFiles());
        // Newest first, so the size and count limits keep the most recent logs.
        logs.sort(Comparator.comparingLong(AuditJournal::modified).reversed());
        List<Map<String, Object>> logsManifest = new ArrayList<>();
        long logsUncompressed = 0; int omitted = 0;
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(part, StandardOpenOption.CREATE_NEW))) {
            for (Path file : logs) {
                long fileSize = Files.size(file);
                // Skipped files do not stop the scan: with a 32 MiB budget and 30 MiB used, a 4
                // MiB file is omitted but a later 1 MiB file still fits.
                if (logsManifest.size() >= 128 || fileSize > options.exportBytes() - logsUncompressed) { omitted++; continue; }
                String entry = "audit/" + file.getFileName(); zip.putNextEntry(new ZipEntry(entry));
                MessageDigest digest; long copied = 0;
                try { digest = MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException impossible) { throw new IOException(impossible); }
                try (InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
                    byte[] buffer = new byte[16384]; int read;
                    while ((read = input.read(buffer)) >= 0) {
                        if (read == 0) continue;
                        // Aborts if the file grew past the size measured before copying, or if the
                        // copy would exceed the budget.
                        if (copied + read > fileSize || logsUncompressed + copied + read > options.exportBytes())
                            throw new IOException("Audit source changed during export");
                        zip.write(buffer, 0, read); digest.update(buffer, 0, read); copied += read;
                    }
                }
                zip.closeEntry(); logsUncompressed += copied;
                logsManifest.add(Map.of("file", entry, "bytes", copied, "sha256", HexFormat.of().formatHex(digest.digest())));
            }
            zip.putNextEntry(new ZipEntry("environment.json")); zip.write(environmentJson.getBytes(StandardCharsets.UTF_8)); zip.closeEntry();
            zip.putNextEntry(new ZipEntry("manifest.json"));
            // The manifest embeds a status() snapshot taken on the worker thread.
            zip.write(AuditJson.json(Map.of("schema", SCHEMA, "build", VERSION, "run", run, "exportUtc", Instant.now().toString(),
                "logs", logsManifest, "uncompressedLogBytes", logsUncompressed, "omittedFiles", omitted,
                "limits", Map.of("maxLogBytes", options.exportBytes()),
                "journal", status(), "scope", "Only CydavoAC diagnostics; no raw configuration, server log, IP or chat")).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException | RuntimeException e) { Files.deleteIfExists(part); throw e; }
        // Falls back to a plain move where the file system cannot move atomically.
        try { Files.move(part, target, StandardCopyOption.ATOMIC_MOVE); } catch (AtomicMoveNotSupportedException unsupported) { Files.move(part, target); }
        pruneExports(target); return target;
    }

    private void pruneExports(Path keep) throws IOException {
        try (Stream<Path> stream = Files.list(exports)) {
            List<Path> exportList = stream.filter(path -> path.getFileName().toString().startsWith("invizac-audit-") && path.getFileName().toString().endsWith(".zip"))
                .filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)).sorted(Comparator.comparingLong(AuditJournal::modified).reversed()).toList();
            // Keeps the four newest exports by modification time, plus keep wherever it sorts.
            for (int index = 4; index < exportList.size(); index++) if (!exportList.get(index).equals(keep)) Files.deleteIfExists(exportList.get(index));
        }
    }

    /**
     * Returns 0 when the time cannot be read.
     */
    private static long modified(Path file) { try { return Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS).toMillis(); } catch (IOException e) { return 0; } }

    @Override public void close() {
        // Clearing running under the lock means no record, export or flush can enqueue after this
        // point.
        synchronized (this) { running = false; }
        worker.interrupt();
        // Waits up to 2 seconds; after that the daemon worker may still be draining.
        try { worker.join(2_000); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
        if (worker.isAlive()) logger.warning("CydavoAC audit is finishing asynchronously; pending diagnostics may be incomplete on process exit.");
    }
    /**
     * Every queued job is one of these three kinds, and the loop tests each kind.
     */
    private sealed interface Job permits Event, Export, Barrier { }
    private record Event(byte[] line) implements Job { }
    private record Export(String metadata, CompletableFuture<Path> future) implements Job { }
    private record Barrier(CompletableFuture<Void> future) implements Job { }
}
