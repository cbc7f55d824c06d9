// Stand-in for Forge's DimensionManager (stubs/, not Forge): registered and loaded dimensions.
package net.minecraftforge.common;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.WorldServer;

public class DimensionManager {
    private static final Set<Integer> dimensions = new TreeSet<>();
    private static final Map<Integer, WorldServer> worlds = new TreeMap<>();

    public static void registerDimension(int id) {
        dimensions.add(id);
    }

    /** Loads (or, given null, unloads) a dimension's world and updates the server's world array. */
    public static void setWorld(int id, WorldServer world) {
        if (world == null) {
            worlds.remove(id);
        } else {
            worlds.put(id, world);
        }
        MinecraftServer.func_71276_C().field_71305_c = worlds.values().toArray(new WorldServer[0]);
    }

    public static WorldServer getWorld(int id) {
        return worlds.get(id);
    }

    public static Integer[] getStaticDimensionIDs() {
        return dimensions.toArray(new Integer[0]);
    }

    /**
     * Any id gets a plain provider here, registered or not, whereas Forge throws for an
     * unregistered dimension.
     */
    public static WorldProvider createProviderFor(int id) {
        return new WorldProvider(id);
    }

    public static File getCurrentSaveRootDirectory() {
        final WorldServer overworld = getWorld(0);
        return overworld == null ? null : overworld.func_72860_G().func_75765_b();
    }
}
