/*
 * Plugin entry point, reachable from anywhere through the static instance its constructor sets.
 * onEnable saves the default files, loads settings through Config, connects MySQL and takes
 * Vault's Chat service. It then registers the three listeners, the stc command and the BungeeCord
 * channel in both directions, and onDisable closes the database. playerTalking and playerListening
 * hold each online player's talking channel and listened channels, and QuitEvent drops a player
 * from both. Chat lines forwarded by other servers come in through onPluginMessageReceived.
 */
package com.valririx.stchat;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteStreams;
import com.valririx.stchat.commands.MainCommand;
import com.valririx.stchat.listeners.ChatEvent;
import com.valririx.stchat.listeners.JoinEvent;
import com.valririx.stchat.listeners.QuitEvent;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.chat.Chat;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class Main extends JavaPlugin implements PluginMessageListener {
    private static Main instance;

    public Chat chat;
    public Map<String, List<String>> channels;
    public Map<Player, List<String>> playerListening = new ConcurrentHashMap<>();
    public Map<Player, String> playerTalking = new ConcurrentHashMap<>();
    public String tablePrefix;
    public List<String> defaultListening;
    public String defaultTalking;
    YamlConfiguration messages;

    public Main() {
        instance = this;
    }

    public static Main getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        if (!new File(getDataFolder(), "messages.yml").exists()) {
            saveResource("messages.yml", false);
        }
        // Needs both saves before it so the files exist, and must precede connect, whose CREATE
        // TABLE uses the tablePrefix it sets.
        Config.getInstance().loadFiles();
        MySQL.getInstance().connect();
        chat = getServer().getServicesManager().load(Chat.class);
        getServer().getPluginManager().registerEvents(new ChatEvent(), this);
        getServer().getPluginManager().registerEvents(new JoinEvent(), this);
        getServer().getPluginManager().registerEvents(new QuitEvent(), this);
        getCommand("stc").setExecutor(new MainCommand());
        getServer().getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");
        getServer().getMessenger().registerIncomingPluginChannel(this, "BungeeCord", this);
    }

    @Override
    public void onDisable() {
        MySQL.getInstance().close();
    }

    public String getMessagesString(String path) {
        // Turns & codes into §, e.g. "&aJoined trade." gives "§aJoined trade.".
        return ChatColor.translateAlternateColorCodes('&', messages.getString(path));
    }

    // A Forward of ChatEvent on another server: its channel, length, then the line by writeUTF.
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        ByteArrayDataInput in = ByteStreams.newDataInput(message);
        String subchannel = in.readUTF();
        in.readShort();
        String line = in.readUTF();
        for (Player online : getServer().getOnlinePlayers()) {
            // Only players whose listening list names the subchannel get the line, e.g. staff
            // lines reach staff listeners alone, and it is sent as received with no new
            // formatting.
            if (playerListening.get(online).contains(subchannel)) {
                online.sendMessage(line);
            }
        }
    }
}
