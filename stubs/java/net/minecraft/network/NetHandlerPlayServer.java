// Stand-in for Minecraft's play connection (stubs/, not the game): prints what it would deliver.
package net.minecraft.network;

import net.minecraft.entity.player.EntityPlayerMP;

public class NetHandlerPlayServer {
    public final EntityPlayerMP field_147369_b;

    public NetHandlerPlayServer(EntityPlayerMP player) {
        this.field_147369_b = player;
    }

    public void func_147359_a(Packet packet) {
        System.out.println("[to " + field_147369_b.func_70005_c_() + "] " + packet);
    }
}
