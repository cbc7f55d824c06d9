// Stand-in for Minecraft's ICommandSender (stubs/, not the game).
package net.minecraft.command;

import net.minecraft.util.IChatComponent;

public interface ICommandSender {
    void func_145747_a(IChatComponent component);
}
