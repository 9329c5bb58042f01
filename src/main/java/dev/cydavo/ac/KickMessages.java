/*
 * Builds the kick message shown to a player flagged by the risk ledger. load merges configured
 * per-check reason texts over built-in defaults and validates the message template. select turns
 * the snapshot's kick policy string, and for family policies the verification entries, into a
 * check key with its reason text. render fills that selection and the snapshot figures into the
 * template and passes the result to Text.color. Instances are fixed once built, so select and
 * render need nothing beyond load.
 */
package dev.cydavo.ac;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Конфигурируемые тексты кика: шаблон сообщения и причины по ключам проверок.
 */
public record KickMessages(String template, Map<String, String> reasons) {
    public KickMessages {
        // Map.copyOf gives an unmodifiable map and rejects null keys or values, so the reasons
        // cannot change after construction.
        reasons = Map.copyOf(reasons);
    }

    /**
     * The key set here is the whitelist for configured reasons, and "mixed" is the fallback text
     * that select relies on.
     */
    private static final Map<String, String> DEFAULTS = Map.ofEntries(
            Map.entry("reach", "Повторяющиеся удары за пределами разрешённой дистанции (Reach)."),
            Map.entry("hitbox", "Повторяющиеся удары мимо серверных хитбоксов (HitBox)."),
            Map.entry("attackdirection", "Повторяющиеся удары в недопустимом направлении (KillAura / направление атак)."),
            Map.entry("occludedattack", "Повторяющиеся удары через сплошное препятствие."),
            Map.entry("vehiclefly", "Недопустимый полёт или зависание на лодке (VehicleFly)."),
            Map.entry("vehiclespeed", "Повторяющееся превышение скорости лодки (VehicleSpeed)."),
            Map.entry("speed", "Повторяющееся превышение допустимой скорости (Speed)."),
            Map.entry("fly", "Недопустимый полёт или зависание (Fly)."),
            Map.entry("airjump", "Повторяющиеся прыжки в воздухе без опоры (AirJump)."),
            Map.entry("jesus", "Недопустимое движение по поверхности жидкости (Jesus)."),
            Map.entry("teleport", "Недопустимые перемещения без серверного телепорта (Teleport / ClickTP)."),
            Map.entry("noslow", "Повторяющееся превышение скорости при использовании предмета (NoSlow)."),
            Map.entry("phase", "Повторяющееся прохождение через сплошные блоки (Phase)."),
            Map.entry("timer", "Повторяющееся ускорение потока действий (Timer)."),
            Map.entry("mixed", "Устойчивая серия нарушений нескольких проверок."));

    /** Загружает шаблон сообщения и карту причин поверх значений по умолчанию. */
    static KickMessages load(YamlConfiguration configuration, String message) {
        // Starting from a copy of the defaults gives every known key, including "mixed", a text
        // even when the config overrides only some of them.
        LinkedHashMap<String, String> loaded = new LinkedHashMap<>(DEFAULTS);
        if (configuration.contains("risk.kick-reasons")) {
            ConfigurationSection section = configuration.getConfigurationSection("risk.kick-reasons");
            // The path exists but is not a section when it holds a scalar or a list.
            if (section == null) {
                throw new IllegalArgumentException("risk.kick-reasons: ожидается карта текстов");
            }
            for (String raw : section.getKeys(false)) {
                Object value = section.get(raw);
                // Lower-casing lets a YAML key "Reach" override "reach". An unknown key, a
                // non-string value, or a blank text or one over 2048 characters aborts the whole
                // load.
                String key = raw.toLowerCase(Locale.ROOT);
                if (!DEFAULTS.containsKey(key) || !(value instanceof String text) || text.isBlank() || text.length() > 2048) {
                    throw new IllegalArgumentException("risk.kick-reasons." + raw + ": неизвестная проверка или неверный текст");
                }
                loaded.put(key, text);
            }
        }
        if (message == null || message.isBlank() || message.length() > 4096) {
            throw new IllegalArgumentException("risk.kick-message: ожидается непустой текст до 4096 символов");
        }
        // A template "&cKicked" without {reason} becomes "&cKicked\n&7Причина:
        // {reason}\n&8Проверка: {check}". A template that has {reason} is kept as is, even without
        // {check}.
        String withReason = message.contains("{reason}") ? message
                : message + "\n&7Причина: {reason}\n&8Проверка: {check}";
        return new KickMessages(withReason, loaded);
    }

    public Selection select(RiskLedger.Snapshot snapshot, List<Map<String, Object>> verifications) {
        String check = "mixed";
        String policy = snapshot.kickReason();
        // "prevented-speed" gives "speed" and "persistent-fly" gives "fly". The family exclusion
        // on the next branch stops "persistent-family-x" from being read as the check "family-x".
        // A null or other policy stays "mixed".
        if (policy != null && policy.startsWith("prevented-")) {
            check = policy.substring("prevented-".length());
        } else if (policy != null && policy.startsWith("persistent-") && !policy.startsWith("persistent-family-")) {
            check = policy.substring("persistent-".length());
        } else if (policy != null && policy.startsWith("persistent-family-")) {
            String family = policy.substring("persistent-family-".length());
            // Among punitive entries of the family whose classified key is in VERIFIED, the
            // highest score wins, with ties going to the alphabetically first raw check name. For
            // example, "reach" and "hitbox" both at 3.0 yield hitbox. Each score must be a Number
            // for the cast to work.
            check = verifications.stream()
                            .filter(entry -> Boolean.TRUE.equals(entry.get("punitive"))
                                    && String.valueOf(entry.get("family")).equalsIgnoreCase(family))
                            .filter(entry -> RiskLedger.VERIFIED.contains(CheckClassifier.classify(String.valueOf(entry.get("check")), false).key()))
                            .sorted(Comparator.comparingDouble((Map<String, Object> entry) -> ((Number) entry.get("score")).doubleValue())
                            .reversed().thenComparing(entry -> String.valueOf(entry.get("check"))))
                            .map(entry -> CheckClassifier.classify(String.valueOf(entry.get("check")), false).key())
                            .findFirst()
                            .orElse("mixed");
        }
        // A key without its own text, such as one from an unexpected prevented- suffix, gets the
        // "mixed" text while the check keeps that key.
        return new Selection(check, reasons.getOrDefault(check, reasons.get("mixed")));
    }

    public String render(Selection selection, RiskLedger.Snapshot snapshot) {
        // Replacements run in sequence, so placeholders written inside a reason text are
        // substituted too. A null kickReason renders as "null".
        return Text.color(template
                .replace("{reason}", selection.reason())
                .replace("{check}", selection.check())
                .replace("{samples}", Integer.toString(snapshot.punitiveSamples()))
                .replace("{risk}", Double.toString(RiskEngine.round(snapshot.punitiveScore())))
                .replace("{policy}", String.valueOf(snapshot.kickReason())));
    }

    /**
     * Pairs the chosen key with its text so render can fill both {check} and {reason}.
     */
    public record Selection(String check, String reason) {
    }
}
