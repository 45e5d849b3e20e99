/*
 * Copies settings from disk into Main's public fields: messages.yml into messages, each channels
 * key of config.yml with its string list, and default-talking, default-listening and table-prefix
 * as read. onEnable runs it after saving both files and before MySQL.connect, which uses
 * tablePrefix.
 */
package com.valririx.stchat;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

public class Config {
    private static final Config instance = new Config();

    public static Config getInstance() {
        return instance;
    }

    public void loadFiles() {
        Main main = Main.getInstance();
        main.messages = YamlConfiguration.loadConfiguration(new File(main.getDataFolder(), "messages.yml"));
        Map<String, List<String>> channels = new HashMap<>();
        // A config.yml without a channels section makes this throw, since the section comes back
        // null.
        for (String name : main.getConfig().getConfigurationSection("channels").getKeys(false)) {
            channels.put(name, main.getConfig().getStringList("channels." + name));
        }
        main.channels = channels;
        main.defaultTalking = main.getConfig().getString("default-talking");
        main.defaultListening = main.getConfig().getStringList("default-listening");
        main.tablePrefix = main.getConfig().getString("table-prefix");
    }
}
