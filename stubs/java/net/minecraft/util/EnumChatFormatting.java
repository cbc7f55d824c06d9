// Stand-in for Minecraft's EnumChatFormatting (stubs/, not the game): the colours the mod uses.
package net.minecraft.util;

public enum EnumChatFormatting {
    RED('c'),
    LIGHT_PURPLE('d');

    private final char code;

    EnumChatFormatting(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
