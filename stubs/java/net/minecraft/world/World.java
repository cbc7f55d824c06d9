// Stand-in for Minecraft's World (stubs/, not the game): lists, time and the save folder.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.storage.ISaveHandler;

public class World {
    public final List<Entity> field_72996_f = new ArrayList<>();
    public final List<Object> field_147482_g = new ArrayList<>();
    public final List<EntityPlayer> field_73010_i = new ArrayList<>();
    public final WorldProvider field_73011_w;
    public long worldTime;
    private final ISaveHandler saveHandler;

    public World(ISaveHandler saveHandler, WorldProvider provider) {
        this.saveHandler = saveHandler;
        this.field_73011_w = provider;
    }

    public BiomeGenBase func_72807_a(int x, int z) {
        return BiomeGenBase.PLAINS;
    }

    public long func_72820_D() {
        return worldTime;
    }

    public ISaveHandler func_72860_G() {
        return saveHandler;
    }

    /** Checks the session lock; the stand-in's lock is never taken by another process. */
    public void func_72906_B() throws MinecraftException {
    }
}
