// Stand-in for Minecraft's server player (stubs/, not the game): prints the chat it would deliver.
package net.minecraft.entity.player;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.management.ItemInWorldManager;
import net.minecraft.stats.StatisticsFile;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.World;

public class EntityPlayerMP extends EntityPlayer {
    public NetHandlerPlayServer field_71135_a;
    public int field_71138_i;
    public final ItemInWorldManager field_71134_c = new ItemInWorldManager();
    private final StatisticsFile stats = new StatisticsFile();

    public EntityPlayerMP(World world, String name) {
        super(world, name);
    }

    public StatisticsFile func_147099_x() {
        return stats;
    }

    /**
     * Prints the unformatted text to standard output, unlike the game, which sends the message to
     * the client.
     */
    @Override
    public void func_145747_a(IChatComponent component) {
        System.out.println("[chat to " + func_70005_c_() + "] " + component.func_150260_c());
    }
}
