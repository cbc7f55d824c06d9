// Stand-in for Minecraft's biome (stubs/, not the game): a name only.
package net.minecraft.world.biome;

public class BiomeGenBase {
    public static final BiomeGenBase PLAINS = new BiomeGenBase("Plains");
    public final String field_76791_y;

    public BiomeGenBase(String name) {
        this.field_76791_y = name;
    }
}
