// Stand-in for Bukkit's Player, not the real server: what it is sent prints as "[name] text".
package org.bukkit.entity;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class Player extends CommandSender {
    private final String name;
    private final Collection<String> permissions;

    public Player(String name, Collection<String> permissions) {
        this.name = name;
        this.permissions = permissions;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(name.getBytes());
    }

    /**
     * Only names in the given list count, with none of the default or operator permissions Bukkit
     * has.
     */
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + message);
    }

    public void sendPluginMessage(JavaPlugin source, String channel, byte[] message) {
        Bukkit.getServer().sendPluginMessage(source, channel, message);
    }
}
