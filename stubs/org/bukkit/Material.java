// Stand-in for the Bukkit API, written for the CydavoAC stand-in server: the materials the plugin names or the console uses.
package org.bukkit;

public enum Material {
    AIR(-1, false), CAVE_AIR(-1, false), VOID_AIR(-1, false), WATER(-1, false), LAVA(-1, false),
    FIRE(0, false), SOUL_FIRE(0, false),
    STONE(1.5, true), GLASS(0.3, true), BARRIER(-1, true),
    DIAMOND_ORE(3, true), DEEPSLATE_DIAMOND_ORE(4.5, true), ANCIENT_DEBRIS(30, true),
    COBWEB(4, false), LADDER(0.4, false), VINE(0.2, false), SCAFFOLDING(0, false),
    SLIME_BLOCK(0, true), HONEY_BLOCK(0, true), SOUL_SAND(0.5, true), POWDER_SNOW(0.25, false), PISTON(1.5, true),
    DIAMOND_PICKAXE, DIAMOND_SWORD, SHIELD, BOW, TRIDENT, BREAD, COOKED_BEEF, APPLE, GOLDEN_APPLE, MILK_BUCKET, POTION;

    private final boolean solid;
    private final double hardness;

    Material() { this(0, false); }
    Material(double hardness, boolean solid) { this.hardness = hardness; this.solid = solid; }

    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }
    public boolean isSolid() { return solid; }
    /** Full opaque cubes; glass, slime, honey and barriers let light through. */
    public boolean isOccluding() { return solid && this != GLASS && this != BARRIER && this != SLIME_BLOCK && this != HONEY_BLOCK; }
    public boolean isEdible() { return this == BREAD || this == COOKED_BEEF || this == APPLE || this == GOLDEN_APPLE; }
    /** Stand-in only: seconds of work per unit, -1 unbreakable. */
    public double hardness() { return hardness; }
}
