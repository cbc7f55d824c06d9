// Stand-in for Minecraft's EntityPlayer (stubs/, not the game): offline players, named UUIDs.
package net.minecraft.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.FoodStats;
import net.minecraft.world.World;

public abstract class EntityPlayer extends EntityLivingBase implements ICommandSender {
    private final String name;
    private final FoodStats foodStats = new FoodStats();
    public int field_71068_ca;

    public EntityPlayer(World world, String name) {
        this.field_70170_p = world;
        this.field_71093_bK = world.field_73011_w.field_76574_g;
        this.name = name;
        // As an offline-mode server names its players.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String func_70005_c_() {
        return name;
    }

    public FoodStats func_71024_bL() {
        return foodStats;
    }
}
