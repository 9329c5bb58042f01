/*
 * Reads an optional attack-range component from an item's meta by reflection and turns it into a
 * reach and hitbox-padding allowance for melee checks. read() asks the meta's runtime class for
 * hasAttackRange and getAttackRange, then asks the returned component's class for getMaxReach and
 * getHitboxMargin. Both method pairs are cached per runtime class in ClassValue instances, so each
 * class is looked up once. Any missing method, out-of-range value or reflective failure falls back
 * to the base reach with 0.13 padding, and the known flag tells whether the answer could actually
 * be determined.
 */
package dev.cydavo.ac;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

final class NativeCombatRange {
    /**
     * Getters found on the component's class; both are null together when either lookup fails.
     */
    private record Values(Method reach, Method margin) {
    }

    /**
     * In every returned value, reach is at least the caller's base reach and padding is at least
     * 0.13; known is false when the component existed or was expected but could not be read.
     */
    record Allowance(boolean known, double reach, double padding) {
    }

    private record Access(Method has, Method get) {
    }

    private static final ClassValue<Access> ACCESS = new ClassValue<>() {
        @Override
        protected Access computeValue(Class<?> type) {
            try {
                return new Access(publicMethod(type, "hasAttackRange"),
                    publicMethod(type, "getAttackRange"));
            } catch (NoSuchMethodException exception) {
                // A null pair is cached too, so a class without the methods is not searched again
                // on later calls.
                return new Access(null, null);
            }
        }
    };
    private static final ClassValue<Values> VALUES = new ClassValue<>() {
        @Override
        protected Values computeValue(Class<?> type) {
            try {
                return new Values(publicMethod(type, "getMaxReach"),
                    publicMethod(type, "getHitboxMargin"));
            } catch (NoSuchMethodException exception) {
                return new Values(null, null);
            }
        }
    };

    /**
     * Prefers a method declared on a public interface of the class, then of each superclass in
     * turn, and only then uses the class's own getMethod; a Method taken from a public interface
     * can be invoked even when the implementing class itself is not public. Throws
     * NoSuchMethodException only when the final getMethod fails.
     */
    static Method publicMethod(Class<?> type, String name) throws NoSuchMethodException {
        for (Class<?> interfaceType : type.getInterfaces()) {
            try {
                Method method = interfaceType.getMethod(name);
                if (Modifier.isPublic(interfaceType.getModifiers())) {
                    return method;
                }
            } catch (NoSuchMethodException ignored) {
                // continue with the next interface
            }
        }
        if (type.getSuperclass() != null) {
            try {
                return publicMethod(type.getSuperclass(), name);
            } catch (NoSuchMethodException ignored) {
                // fall back to the type's own lookup
            }
        }
        return type.getMethod(name);
    }

    /**
     * Worked example: base 3.0 with a component reporting reach 4.5 and margin 0.10 gives reach
     * 4.5 and padding max(0.13, 0.14) = 0.14; a reported reach of 2.0 keeps 3.0.
     */
    static Allowance read(ItemStack stack, double baseReach) {
        try {
            // With no meta there can be no component, so the base values are a confident answer.
            if (stack == null || !stack.hasItemMeta()) return new Allowance(true, baseReach, 0.13D);
            ItemMeta meta = stack.getItemMeta();
            if (meta == null) return new Allowance(false, baseReach, 0.13D);
            Access access = ACCESS.get(meta.getClass());
            // A missing hasAttackRange, or one that does not return TRUE, means the item has no
            // component, which is again a known answer.
            if (access.has() == null || !Boolean.TRUE.equals(access.has().invoke(meta))) {
                return new Allowance(true, baseReach, 0.13D);
            }
            Object component = access.get().invoke(meta);
            if (component == null) return new Allowance(false, baseReach, 0.13D);
            Values values = VALUES.get(component.getClass());
            if (values.reach() == null) return new Allowance(false, baseReach, 0.13D);
            Object reach = values.reach().invoke(component);
            Object margin = values.margin().invoke(component);
            // Accepts only finite numbers with reach in 0 to 64 and margin in 0 to 16; anything
            // else is treated as unreadable.
            if (!(reach instanceof Number reachValue) || !(margin instanceof Number marginValue)
                || !Double.isFinite(reachValue.doubleValue()) || !Double.isFinite(marginValue.doubleValue())
                || reachValue.doubleValue() < 0.0D || reachValue.doubleValue() > 64.0D
                || marginValue.doubleValue() < 0.0D || marginValue.doubleValue() > 16.0D) {
                return new Allowance(false, baseReach, 0.13D);
            }
            return new Allowance(true, Math.max(baseReach, reachValue.doubleValue()),
                Math.max(0.13D, marginValue.doubleValue() + 0.04D));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            return new Allowance(false, baseReach, 0.13D);
        }
    }
}
