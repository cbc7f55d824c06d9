// Stand-in for Minecraft's CommandBase (stubs/, not the game).
package net.minecraft.command;

public abstract class CommandBase implements ICommand {
    /** The permission level a player needs. */
    public int func_82362_a() {
        return 4;
    }
}
