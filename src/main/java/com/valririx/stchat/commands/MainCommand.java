/*
 * Handles the "stc" command: players can reload the configuration or join or leave a chat channel,
 * while non-player senders can only reload. Join and leave read and change two per-player maps on
 * the plugin instance, the talking channel and the listening list, then write the new values to
 * the players table with asynchronous SQL updates. Channels come from the shared channels map,
 * whose list values are read by index. Each reply is the server prefix plus a message looked up by
 * key, with its %channel% or %args% placeholder filled in.
 */
package com.valririx.stchat.commands;

import com.valririx.stchat.Config;
import com.valririx.stchat.Main;
import com.valririx.stchat.MySQL;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MainCommand implements CommandExecutor {
    /**
     * Returns true for every handled case, errors included, so Bukkit shows no usage text; it
     * returns false when the command name is not "stc".
     */
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (sender instanceof Player) {
            // getName is the registered command name rather than the typed label, so aliases of
            // stc also reach the subcommands.
            if (cmd.getName().equalsIgnoreCase("stc")) {
                Player player = (Player) sender;
                if (args.length > 0) {
                    if (args[0].equalsIgnoreCase("reload")) {
                        if (player.hasPermission("stChat.reload")) {
                            // Main's own config is reloaded and then the files handled by Config;
                            // the prefix is read afterwards, so the reply already uses the
                            // reloaded text.
                            Main.getInstance().reloadConfig();
                            Config.getInstance().loadFiles();
                            String prefix = Main.getInstance().getMessagesString("prefix.server");
                            sender.sendMessage(prefix + "§aConfig reloaded");
                            return true;
                        } else {
                            String prefix = Main.getInstance().getMessagesString("prefix.server");
                            String noperms = Main.getInstance().getMessagesString("messages.no-perms");
                            sender.sendMessage(prefix + noperms);
                            return true;
                        }
                    } else if (args[0].equalsIgnoreCase("join") || args[0].equalsIgnoreCase("j")) {
                        if (player.hasPermission("stChat.join")) {
                            if (args.length > 1) {
                                boolean channelSuccess = false;
                                String prefix = Main.getInstance().getMessagesString("prefix.server");
                                // The typed name is matched case-insensitively, but the stored key
                                // keeps its own case, and that key is what goes into the maps and
                                // the database; typing "GLOBAL" for a key "global" stores
                                // "global".
                                for (Map.Entry<String, List<String>> e : Main.getInstance().channels.entrySet()) {
                                    if (args[1].equalsIgnoreCase(e.getKey())) {
                                        // Index 3 of a channel's list holds the permission node
                                        // needed to join it, so each channel list needs at least
                                        // four entries.
                                        if (player.hasPermission(e.getValue().get(3))) {
                                            // This is the same list object that is held in the
                                            // map, so adding to it changes the player's state
                                            // directly. It relies on JoinEvent having put a list
                                            // in the map for every online player.
                                            List<String> listeningChannels = Main.getInstance().playerListening.get(player);
                                            boolean inChannel = false;
                                            for (String channel : listeningChannels) {
                                                if (channel.equals(e.getKey())) {
                                                    inChannel = true;
                                                    // The player already listens to this channel: if it
                                                    // is also the talking channel nothing changes,
                                                    // otherwise only the talking channel switches and
                                                    // only the talking column is written, since the
                                                    // listening list stays the same.
                                                    if (e.getKey().equals(Main.getInstance().playerTalking.get(player))) {
                                                        sender.sendMessage(prefix + Main.getInstance().getMessagesString("messages.channel-already-in").replaceAll("%channel%", e.getKey()));
                                                        return true;
                                                    } else {
                                                        sender.sendMessage(prefix + Main.getInstance().getMessagesString("messages.channel-talking").replaceAll("%channel%", e.getKey()));
                                                        channelSuccess = true;
                                                        Main.getInstance().playerTalking.put(player, e.getKey());
                                                        MySQL.getInstance().runAsyncUpdate("UPDATE " + Main.getInstance().tablePrefix + "players SET talking = '" + e.getKey() + "' WHERE uuid = '" + player.getUniqueId() + "'");
                                                        return true;
                                                    }
                                                }
                                            }
                                            // The player does not listen yet: the channel is added
                                            // to the listening list and also becomes the talking
                                            // channel, so both columns are written.
                                            if (!inChannel) {
                                                sender.sendMessage(prefix + Main.getInstance().getMessagesString("messages.channel-join").replaceAll("%channel%", e.getKey()));
                                                listeningChannels.add(e.getKey());
                                                Main.getInstance().playerListening.put(player, listeningChannels);
                                                Main.getInstance().playerTalking.put(player, e.getKey());
                                                MySQL.getInstance().runAsyncUpdate("UPDATE " + Main.getInstance().tablePrefix + "players SET talking = '" + e.getKey() + "' WHERE uuid = '" + player.getUniqueId() + "'");
                                                // Listening is stored as one comma-joined string,
                                                // for example ["global", "trade"] becomes
                                                // "global,trade", which JoinEvent splits again on
                                                // load.
                                                MySQL.getInstance().runAsyncUpdate("UPDATE " + Main.getInstance().tablePrefix + "players SET listening = '" + StringUtils.join(listeningChannels, ',') + "' WHERE uuid = '" + player.getUniqueId() + "'");
                                                channelSuccess = true;
                                                return true;
                                            }
                                        } else {
                                            String noperms = Main.getInstance().getMessagesString("messages.no-perms-channel");
                                            sender.sendMessage(prefix + noperms);
                                            return true;
                                        }
                                    }
                                }
                                // Reached only when no channel key matched the argument, because a
                                // match always returns inside the loop.
                                if (!channelSuccess) {
                                    String badchannel = Main.getInstance().getMessagesString("messages.invalid-channel");
                                    sender.sendMessage(prefix + badchannel);
                                    return true;
                                }
                                return false;
                            }
                            // Join was given without a channel name.
                            String prefix = Main.getInstance().getMessagesString("prefix.server");
                            String noargs = Main.getInstance().getMessagesString("messages.no-args").replaceAll("%args%", "<channel>");
                            sender.sendMessage(prefix + noargs);
                            return true;
                        } else {
                            String prefix = Main.getInstance().getMessagesString("prefix.server");
                            String noperms = Main.getInstance().getMessagesString("messages.no-perms");
                            sender.sendMessage(prefix + noperms);
                            return true;
                        }
                    } else if (args[0].equalsIgnoreCase("leave") || args[0].equalsIgnoreCase("l")) {
                        if (player.hasPermission("stChat.leave")) {
                            if (args.length > 1) {
                                String prefix = Main.getInstance().getMessagesString("prefix.server");
                                List<String> listeningChannels = Main.getInstance().playerListening.get(player);
                                boolean channelsuccess = false;
                                // A channel that exists but is not in the player's listening list
                                // matches no inner entry, so it also ends in the invalid-channel
                                // message.
                                for (Map.Entry<String, List<String>> e : Main.getInstance().channels.entrySet()) {
                                    if (args[1].equalsIgnoreCase(e.getKey())) {
                                        for (String listening : listeningChannels) {
                                            if (e.getKey().equals(listening)) {
                                                sender.sendMessage(prefix + Main.getInstance().getMessagesString("messages.channel-leave-listening").replaceAll("%channel%", e.getKey()));
                                                // The list is changed while it is being iterated,
                                                // which is only allowed because the method returns
                                                // before the loop takes another step.
                                                listeningChannels.remove(e.getKey());
                                                // If the left channel was also the talking channel,
                                                // talking falls back to defaultTalking and that
                                                // column is written too.
                                                if (e.getKey().equals(Main.getInstance().playerTalking.get(player))) {
                                                    sender.sendMessage(prefix + Main.getInstance().getMessagesString("messages.channel-leave-talking").replaceAll("%channel%", e.getKey()));
                                                    sender.sendMessage(prefix + Main.getInstance().getMessagesString("messages.channel-defaults-talking").replaceAll("%channel%", e.getKey()));
                                                    // Checked only in this branch: leaving the last
                                                    // listened channel, for example "trade" from
                                                    // ["trade"], leaves an empty list, which is then
                                                    // filled with every default listening channel.
                                                    if (listeningChannels.isEmpty()) {
                                                        sender.sendMessage(prefix + Main.getInstance().getMessagesString("messages.channel-defaults-listening"));
                                                        for (String defaultchannel : Main.getInstance().defaultListening) {
                                                            listeningChannels.add(defaultchannel);
                                                        }
                                                    }
                                                    Main.getInstance().playerTalking.put(player, Main.getInstance().defaultTalking);
                                                    MySQL.getInstance().runAsyncUpdate("UPDATE " + Main.getInstance().tablePrefix + "players SET talking = '" + Main.getInstance().defaultTalking + "' WHERE uuid = '" + player.getUniqueId() + "'");
                                                }
                                                Main.getInstance().playerListening.put(player, listeningChannels);
                                                // The listening column is written after every
                                                // successful leave, whether or not the talking
                                                // channel changed.
                                                MySQL.getInstance().runAsyncUpdate("UPDATE " + Main.getInstance().tablePrefix + "players SET listening = '" + StringUtils.join(listeningChannels, ',') + "' WHERE uuid = '" + player.getUniqueId() + "'");
                                                channelsuccess = true;
                                                return true;
                                            }
                                        }
                                    }
                                }
                                if (!channelsuccess) {
                                    String badchannel = Main.getInstance().getMessagesString("messages.invalid-channel");
                                    sender.sendMessage(prefix + badchannel);
                                    return true;
                                }
                                return false;
                            }
                            String prefix = Main.getInstance().getMessagesString("prefix.server");
                            String noargs = Main.getInstance().getMessagesString("messages.no-args").replaceAll("%args%", "<channel>");
                            sender.sendMessage(prefix + noargs);
                            return true;
                        } else {
                            String prefix = Main.getInstance().getMessagesString("prefix.server");
                            String noperms = Main.getInstance().getMessagesString("messages.no-perms");
                            sender.sendMessage(prefix + noperms);
                            return true;
                        }
                    } else {
                        // Invalid argument message
                        String prefix = Main.getInstance().getMessagesString("prefix.server");
                        // Any other first argument gets the invalid-argument message listing the
                        // player subcommands.
                        String invalidarg = Main.getInstance().getMessagesString("messages.invalid-arg").replaceAll("%args%", "<join|leave>");
                        sender.sendMessage(prefix + invalidarg);
                        return true;
                    }
                } else {
                    String prefix = Main.getInstance().getMessagesString("prefix.server");
                    // stc with no arguments at all.
                    String noargs = Main.getInstance().getMessagesString("messages.no-args").replaceAll("%args%", "<join|leave>");
                    sender.sendMessage(prefix + noargs);
                    return true;
                }
            } else {
                return false;
            }
        } else {
            // Non-player senders, such as the console, run reload without a permission check, and
            // their replies go to the plugin logger without the server prefix.
            if (args.length != 0) {
                if (args[0].equalsIgnoreCase("reload")) {
                    Main.getInstance().reloadConfig();
                    Config.getInstance().loadFiles();
                    Main.getInstance().getLogger().info("Config reloaded");
                    return true;
                } else {
                    // Invalid argument message
                    String invalidarg = Main.getInstance().getMessagesString("messages.invalid-arg").replaceAll("%args%", "<reload>");
                    Main.getInstance().getLogger().info(invalidarg);
                    return true;
                }
            } else {
                String noargs = Main.getInstance().getMessagesString("messages.no-args").replaceAll("%args%", "<reload>");
                Main.getInstance().getLogger().info(noargs);
                return true;
            }
        }
    }
}
