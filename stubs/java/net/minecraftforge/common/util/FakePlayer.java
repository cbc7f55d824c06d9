// Stand-in for Forge's FakePlayer (stubs/, not Forge): a server player with no client.
package net.minecraftforge.common.util;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.World;

public class FakePlayer extends EntityPlayerMP {
    public FakePlayer(World world, String name) {
        super(world, name);
    }
}
