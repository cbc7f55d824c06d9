// Stand-in for Minecraft's StatBase (stubs/, not the game).
package net.minecraft.stats;

public class StatBase {
}
