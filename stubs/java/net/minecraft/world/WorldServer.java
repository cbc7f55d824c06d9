// Stand-in for Minecraft's WorldServer (stubs/, not the game): no chunks, so a save writes nothing.
package net.minecraft.world;

import net.minecraft.util.IProgressUpdate;
import net.minecraft.world.gen.ChunkProviderServer;
import net.minecraft.world.storage.ISaveHandler;

public class WorldServer extends World {
    /** levelSaving: true means world saving is off. */
    public boolean field_73058_d;
    public final ChunkProviderServer field_73059_b = new ChunkProviderServer();

    public WorldServer(ISaveHandler saveHandler, WorldProvider provider) {
        super(saveHandler, provider);
    }

    public void func_73044_a(boolean all, IProgressUpdate progress) throws MinecraftException {
    }
}
