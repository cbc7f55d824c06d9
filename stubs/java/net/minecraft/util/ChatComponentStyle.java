// Stand-in for Minecraft's ChatComponentStyle (stubs/, not the game).
package net.minecraft.util;

public abstract class ChatComponentStyle implements IChatComponent {
    private final ChatStyle style = new ChatStyle();

    @Override
    public ChatStyle func_150256_b() {
        return style;
    }
}
