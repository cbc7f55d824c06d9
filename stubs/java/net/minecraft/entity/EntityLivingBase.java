// Stand-in for Minecraft's EntityLivingBase (stubs/, not the game).
package net.minecraft.entity;

public class EntityLivingBase extends Entity {
    public float health = 20F;

    public float func_110143_aJ() {
        return health;
    }
}
