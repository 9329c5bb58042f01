// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.attribute;

public final class AttributeInstance {
    private final Attribute attribute;
    private double base;

    public AttributeInstance(Attribute attribute) { this.attribute = attribute; this.base = attribute.base(); }
    public Attribute getAttribute() { return attribute; }
    public double getBaseValue() { return base; }
    public void setBaseValue(double value) { base = value; }
    public double getValue() { return base; }
}
