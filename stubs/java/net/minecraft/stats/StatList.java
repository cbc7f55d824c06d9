// Stand-in for Minecraft's StatList (stubs/, not the game).
package net.minecraft.stats;

public class StatList {
    /** Minutes played, counted in ticks. */
    public static final StatBase field_75948_k = new StatBase();
    /** Deaths. */
    public static final StatBase field_75960_y = new StatBase();
}
