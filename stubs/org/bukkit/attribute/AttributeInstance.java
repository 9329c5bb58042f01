// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.attribute;

public final class AttributeInstance {
    private final double base;
    private double multiplier = 1.0;

    /**
     * The base is always the attribute's default in this stub, unlike Bukkit, where setBaseValue
     * can change it.
     */
    public AttributeInstance(Attribute attribute) { this.base = attribute.base(); }
    public double getValue() { return base * multiplier; }
    /** Stand-in only: a multiply-total modifier such as sprinting's +30 % movement speed. */
    public void setMultiplier(double multiplier) { this.multiplier = multiplier; }
}
