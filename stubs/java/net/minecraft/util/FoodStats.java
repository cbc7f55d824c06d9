// Stand-in for Minecraft's FoodStats (stubs/, not the game).
package net.minecraft.util;

public class FoodStats {
    public int foodLevel = 20;

    public int func_75116_a() {
        return foodLevel;
    }
}
