// Stand-in for the Bukkit API, which no registry here serves: only what the plugin calls.
package org.bukkit;

public final class ChatColor {
	private ChatColor() {
	}

	/** Each altColorChar followed by a colour or format code becomes § and that code. */
	public static String translateAlternateColorCodes(char altColorChar, String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length - 1; i++) {
			if (chars[i] == altColorChar && "0123456789abcdefklmnor".indexOf(Character.toLowerCase(chars[i + 1])) >= 0) {
				chars[i] = '\u00a7';
			}
		}
		return new String(chars);
	}
}
