// Stand-in for Minecraft's CommandException (stubs/, not the game).
package net.minecraft.command;

public class CommandException extends RuntimeException {
    public CommandException(String message, Object... args) {
        super(message);
    }
}
