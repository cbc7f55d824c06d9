// Stand-in for Minecraft's MinecraftException (stubs/, not the game).
package net.minecraft.world;

public class MinecraftException extends Exception {
    public MinecraftException(String message) {
        super(message);
    }
}
