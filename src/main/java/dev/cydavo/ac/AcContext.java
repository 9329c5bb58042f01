/*
 * Gives independent subsystems one shared entry point to the owning plugin, its settings and
 * engines, staff alerts, storage, logging, audit events and live reapplication of settings.
 */
package dev.cydavo.ac;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/** Minimal platform services exposed to independent subsystems. */
public interface AcContext {
    Plugin owner();

    Settings settings();

    TickHealth health();

    GuardManager guards();

    RiskEngine risk();

    ICheckService checks();

    IndependentEngine engine();

    StaffAlerts alerts();

    /**
     * Both defaults return null, so callers must handle an implementation that provides no
     * diagnostics or occlusion checks.
     */
    default DiagnosticAudit diagnostics() {
        return null;
    }

    default OcclusionChecks occlusion() {
        return null;
    }

    File getDataFolder();

    Logger getLogger();

    void audit(String event, Map<String, ?> fields);

    void apply(Settings settings);
}
