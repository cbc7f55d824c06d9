// Stand-in for Minecraft's chunk provider (stubs/, not the game): no chunks are loaded.
package net.minecraft.world.gen;

public class ChunkProviderServer {
    public int func_73152_e() {
        return 0;
    }

    /** Saves extra data. */
    public void func_104112_b() {
    }
}
