// Stand-in for Minecraft's Entity (stubs/, not the game).
package net.minecraft.entity;

import java.util.UUID;

import net.minecraft.world.World;

public class Entity {
    public World field_70170_p;
    public int field_71093_bK;
    public double field_70165_t, field_70163_u, field_70161_v;
    protected UUID uuid = UUID.randomUUID();

    public UUID func_110124_au() {
        return uuid;
    }
}
