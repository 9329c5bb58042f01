/*
 * Use-effect speed multipliers are read by reflection when the item meta offers them, and a fixed
 * list of vanilla material names is used otherwise. The reflective method lookups are cached per
 * runtime class in ClassValue tables, so each meta or effects class is inspected only once.
 */
package dev.cydavo.ac;

import java.lang.reflect.Method;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Decides whether the item a player is currently using slows their movement.
 */
final class ItemUseAllowance {
    /**
     * Caches the use-effects accessors per meta class; a class without them caches a pair of
     * nulls, so the failed lookup is not repeated.
     */
    private static final ClassValue<Effects> EFFECTS = new ClassValue<>() {
        @Override protected Effects computeValue(Class<?> meta) {
            try {
                return new Effects(NativeCombatRange.publicMethod(meta, "hasUseEffects"),
                        NativeCombatRange.publicMethod(meta, "getUseEffects"));
            } catch (NoSuchMethodException unsupported) {
                return new Effects(null, null);
            }
        }
    };
    /**
     * Caches getSpeedMultiplier per effects class, or null when that class does not have it.
     */
    private static final ClassValue<Method> SPEED = new ClassValue<>() {
        @Override protected Method computeValue(Class<?> effects) {
            try { return NativeCombatRange.publicMethod(effects, "getSpeedMultiplier"); }
            catch (NoSuchMethodException unsupported) { return null; }
        }
    };

    static boolean slowed(Player player) {
        // No raised hand means no item is being used.
        if (!player.isHandRaised()) return false;
        ItemStack item = player.getItemInUse();
        if (item == null || item.getType() == null) return false;
        try {
            if (item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                if (meta == null) return false;
                var effects = EFFECTS.get(meta.getClass());
                // Custom data is consulted only when hasUseEffects returns TRUE; false or no
                // method falls through to the vanilla list.
                if (effects.has() != null
                        && Boolean.TRUE.equals(effects.has().invoke(meta))) {
                    var data = effects.get().invoke(meta);
                    if (data == null) return false;
                    var speed = SPEED.get(data.getClass()); if (speed == null) return false;
                    // A multiplier in [0, 0.200001] counts as slowing: 0.2 gives true, while 0.5
                    // or NaN gives false. The bound above 0.2 still admits a float 0.2, which
                    // widens to about 0.2000000030.
                    return speed.invoke(data) instanceof Number value
                            && Double.isFinite(value.doubleValue())
                            && value.doubleValue() >= 0.0
                            && value.doubleValue() <= 0.200001;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException unsupported) {
            // A reflection or runtime failure answers false rather than falling back to the
            // material list.
            return false;
        }
        // Reached when there is no meta or no active use effects; the material enum name is used.
        return vanillaSlows(item.getType().name());
    }

    static boolean vanillaSlows(String material) {
        // Exact upper-case names only; any other name, including unknown materials, is false.
        return switch (material) {
            case "BOW", "CROSSBOW", "TRIDENT", "SHIELD", "BRUSH",
                 "GOAT_HORN", "SPYGLASS", "BEETROOT", "BREAD" -> true;
            case "MUSHROOM_STEW", "RABBIT_STEW", "BEETROOT_SOUP",
                 "SUSPICIOUS_STEW", "COOKIE", "PUMPKIN_PIE",
                 "SWEET_BERRIES", "GLOW_BERRIES", "CHORUS_FRUIT",
                 "DRIED_KELP", "HONEY_BOTTLE" -> true;
            case "POTION", "MILK_BUCKET", "GOLDEN_APPLE",
                 "ENCHANTED_GOLDEN_APPLE", "GOLDEN_CARROT" -> true;
            case "COD", "SALMON", "TROPICAL_FISH", "PUFFERFISH",
                 "COOKED_COD", "COOKED_SALMON" -> true;
            case "POTATO", "BAKED_POTATO", "POISONOUS_POTATO",
                 "CARROT", "APPLE", "MELON_SLICE" -> true;
            case "ROTTEN_FLESH", "SPIDER_EYE" -> true;
            case "BEEF", "COOKED_BEEF", "PORKCHOP", "COOKED_PORKCHOP",
                 "CHICKEN", "COOKED_CHICKEN", "MUTTON", "COOKED_MUTTON",
                 "RABBIT", "COOKED_RABBIT" -> true;
            default -> false;
        };
    }

    private record Effects(Method has, Method get) {}
}
