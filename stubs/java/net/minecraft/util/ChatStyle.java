// Stand-in for Minecraft's ChatStyle (stubs/, not the game): only the colour.
package net.minecraft.util;

public class ChatStyle {
    public EnumChatFormatting color;

    public ChatStyle func_150238_a(EnumChatFormatting color) {
        this.color = color;
        return this;
    }
}
