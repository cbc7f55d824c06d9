// Stand-in for Minecraft's player list (stubs/, not the game).
package net.minecraft.server.management;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;

public class ServerConfigurationManager {
    public final List<EntityPlayerMP> field_72404_b = new ArrayList<>();
    public int maxPlayers = 20;

    /** Saves all player data; in the stand-in the example writes a player's file when it logs out. */
    public void func_72389_g() {
    }
}
