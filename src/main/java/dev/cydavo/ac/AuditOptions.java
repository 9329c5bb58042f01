/*
 * Holds the audit settings, with sizes stored in bytes. load reads them from YAML, range-checks
 * each integer, cross-checks related limits and converts megabyte values to bytes; any violation
 * throws IllegalArgumentException. The nine-argument constructor fills in defaults for the four
 * later fields.
 */
package dev.cydavo.ac;

import org.bukkit.configuration.file.YamlConfiguration;

public record AuditOptions(boolean enabled, int retentionDays, long fileBytes, long diskBytes, long exportBytes, int traceSeconds,
                           int maxTraceSeconds, int maxPlayers, int sampleMs, boolean autoTrace, int autoTraceSeconds,
                           int contextSampleMs, String serverLabel) {
    public AuditOptions(boolean enabled, int retentionDays, long fileBytes, long diskBytes, long exportBytes,
                        int traceSeconds, int maxTraceSeconds, int maxPlayers, int sampleMs) {
        this(enabled, retentionDays, fileBytes, diskBytes, exportBytes, traceSeconds, maxTraceSeconds,
            maxPlayers, sampleMs, true, 45, 2_000, "unnamed");
    }
    /**
     * Requires disk-max-mb to be at least twice file-max-mb, e.g. file 16 with disk 24 is
     * rejected, so the journal cleanup margin of diskBytes minus fileBytes is always at least one
     * file.
     */
    static AuditOptions load(YamlConfiguration config) {
        int fileMax=integer(config,"audit.file-max-mb",4,1,16), diskMax=integer(config,"audit.disk-max-mb",64,8,512),
            exportMax=integer(config,"audit.export-max-mb",32,4,128), trace=integer(config,"audit.trace-seconds",300,10,600),
            traceMax=integer(config,"audit.trace-max-seconds",600,10,1800);
        if (diskMax < fileMax*2) throw new IllegalArgumentException("audit.disk-max-mb: требуется минимум два файла");
        if (trace>traceMax) throw new IllegalArgumentException("audit.trace-seconds превышает trace-max-seconds");
        String label = config.getString("audit.server-label", "unnamed");
        // A null label or one outside 1 to 32 of letters, digits, '_' or '-' is rejected.
        if (label == null || !label.matches("[A-Za-z0-9_-]{1,32}")) throw new IllegalArgumentException("audit.server-label: 1..32 латинских букв, цифр, _ или -");
        // Megabytes become bytes in long arithmetic, e.g. 4 becomes 4,194,304.
        return new AuditOptions(config.getBoolean("audit.enabled", true), integer(config,"audit.retention-days",7,1,90),
            fileMax*1024L*1024, diskMax*1024L*1024, exportMax*1024L*1024, trace, traceMax, integer(config,"audit.trace-max-players",4,1,16),
            integer(config,"audit.trace-sample-ms",50,50,1000), config.getBoolean("audit.auto-trace", true),
            integer(config,"audit.auto-trace-seconds",45,10,600), integer(config,"audit.context-sample-ms",2000,1000,10000), label);
    }
    /**
     * Accepts any integral Number within the range, e.g. 4.0 becomes 4, while 4.5, strings, and
     * values beyond the int range fail. A missing key uses the fallback, which is checked against
     * the same range.
     */
    private static int integer(YamlConfiguration config,String path,int fallback,int min,int max){ Object value=config.get(path,fallback); if(!(value instanceof Number number)||!Double.isFinite(number.doubleValue())||number.doubleValue()!=number.intValue()||number.intValue()<min||number.intValue()>max) throw new IllegalArgumentException(path+": ожидается целое "+min+".."+max); return number.intValue(); }
}
