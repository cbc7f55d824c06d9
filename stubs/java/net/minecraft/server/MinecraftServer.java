// Stand-in for Minecraft 1.7.10's server (stubs/, not the game): keeps the state the mod reads.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.command.ICommand;
import net.minecraft.network.ServerStatusResponse;
import net.minecraft.server.management.ServerConfigurationManager;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

public class MinecraftServer {
    private static MinecraftServer instance;
    /** Tick durations in ns, one slot per tick of the last 100. */
    public final long[] field_71311_j = new long[100];
    public WorldServer[] field_71305_c = new WorldServer[0];
    /** Tick counter. */
    public int field_71315_w;
    public String motd = "A Minecraft Server";
    public final Map<String, ICommand> commands = new LinkedHashMap<>();
    private final ServerConfigurationManager configManager = new ServerConfigurationManager();
    private final ServerStatusResponse status = new ServerStatusResponse();

    public MinecraftServer() {
        instance = this;
    }

    public static MinecraftServer func_71276_C() {
        return instance;
    }

    public int func_71259_af() {
        return field_71315_w;
    }

    public ServerConfigurationManager func_71203_ab() {
        return configManager;
    }

    public int func_71233_x() {
        return configManager.field_72404_b.size();
    }

    public int func_71275_y() {
        return configManager.maxPlayers;
    }

    /**
     * An unloaded dimension gives null here, whereas Forge's server first loads it and then
     * returns it.
     */
    public WorldServer func_71218_a(int dimension) {
        return DimensionManager.getWorld(dimension);
    }

    public String func_71273_Y() {
        return motd;
    }

    public ServerStatusResponse func_147134_at() {
        return status;
    }
}
