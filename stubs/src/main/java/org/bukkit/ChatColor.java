// Stand-in for Bukkit's ChatColor, not the real server: colour codes alone.
package org.bukkit;

public class ChatColor {
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        return textToTranslate.replaceAll("\\Q" + altColorChar + "\\E(?=(?i)[0-9a-fk-orx])", "\u00a7");
    }
}
