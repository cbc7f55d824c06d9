// Stand-in for Minecraft's ItemInWorldManager (stubs/, not the game): holds the game type.
package net.minecraft.server.management;

import net.minecraft.world.WorldSettings;

public class ItemInWorldManager {
    public WorldSettings.GameType gameType = WorldSettings.GameType.SURVIVAL;

    public WorldSettings.GameType func_73081_b() {
        return gameType;
    }
}
