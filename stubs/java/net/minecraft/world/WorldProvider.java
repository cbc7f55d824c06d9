// Stand-in for Minecraft's WorldProvider (stubs/, not the game).
package net.minecraft.world;

public class WorldProvider {
    public final int field_76574_g;

    public WorldProvider(int dimension) {
        this.field_76574_g = dimension;
    }

    /** The dimension's folder in the world, null for the overworld. */
    public String getSaveFolder() {
        return field_76574_g == 0 ? null : "DIM" + field_76574_g;
    }
}
