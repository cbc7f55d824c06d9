// Stand-in for Minecraft's ChatComponentTranslation (stubs/, not the game): translates with the
// lang entries the host loaded into LANG.
package net.minecraft.util;

import java.util.Properties;

public class ChatComponentTranslation extends ChatComponentStyle {
    public static final Properties LANG = new Properties();
    private final String key;
    private final Object[] args;

    public ChatComponentTranslation(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    @Override
    public String func_150260_c() {
        final Object[] texts = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            texts[i] = args[i] instanceof IChatComponent ? ((IChatComponent) args[i]).func_150260_c() : args[i];
        }
        return String.format(LANG.getProperty(key, key), texts);
    }
}
