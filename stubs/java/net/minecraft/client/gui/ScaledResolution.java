// Stand-in for Minecraft's ScaledResolution (stubs/, not the game).
package net.minecraft.client.gui;

public class ScaledResolution {
}
