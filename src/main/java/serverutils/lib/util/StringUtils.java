/*
 * Text helpers: coloured translations and number formats.
 */
package serverutils.lib.util;

import java.util.Locale;

import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;

public class StringUtils {
	/**
	 * The key is only looked up when the component is shown, with args filling its placeholders;
	 * the colour is set on the component's own style.
	 */
	public static IChatComponent color(String key, EnumChatFormatting color, Object... args) {
		IChatComponent component = new ChatComponentTranslation(key, args);
		component.func_150256_b().func_150238_a(color);
		return component;
	}

	public static String formatDouble00(double value) {
		// Locale.ROOT keeps the decimal point as '.', so 2.5 becomes "2.50" whatever the server's
		// locale.
		return String.format(Locale.ROOT, "%.2f", value);
	}
}
