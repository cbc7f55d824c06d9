// Stand-in for Minecraft's server-list status (stubs/, not the game).
package net.minecraft.network;

import net.minecraft.util.IChatComponent;

public class ServerStatusResponse {
    private IChatComponent description;

    public void func_151315_a(IChatComponent description) {
        this.description = description;
    }

    public IChatComponent func_151317_a() {
        return description;
    }
}
