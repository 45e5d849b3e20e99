/*
 * Formats each chat message with the sender's talking channel, keeps only players who listen to
 * that channel as recipients on this server, and forwards the formatted text to every other server
 * over the BungeeCord plugin channel. It reads the per-player talking and listening maps that
 * JoinEvent fills and QuitEvent clears, and the channel's format string from the shared channels
 * map.
 */
package com.valririx.stchat.listeners;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.valririx.stchat.Main;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatEvent implements Listener{

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event){
        String playerPrefix = Main.getInstance().chat.getPlayerPrefix(event.getPlayer());
        String playerName = event.getPlayer().getDisplayName();
        String talkingChannel = Main.getInstance().playerTalking.get(event.getPlayer());
        // Index 2 of a channel's list is its format, with %prefix%, %player% and %message%
        // placeholders.
        String channelFormat = Main.getInstance().channels.get(talkingChannel).get(2);
        playerPrefix = ChatColor.translateAlternateColorCodes('&', playerPrefix);
        playerName = ChatColor.translateAlternateColorCodes('&', playerName);
        channelFormat = ChatColor.translateAlternateColorCodes('&', channelFormat);
        // The chat format is a String.format pattern in which %2$s is the message, so any % in the
        // prefix or name is doubled: "[100%]" becomes "[100%%]" and prints as "[100%]". The "\\$"
        // is needed because replaceAll treats $ as a group reference.
        event.setFormat(channelFormat.replace("%prefix%", playerPrefix.replace("%", "%%")).replace("%player%", playerName.replace("%", "%%")).replaceAll("%message%", "%2\\$s"));

        // A fully filled copy for other servers; quoteReplacement keeps any $ or \ in the message
        // literal.
        String bungeeMessage = channelFormat.replace("%prefix%", playerPrefix).replace("%player%", playerName).replaceAll("%message%", Matcher.quoteReplacement(event.getMessage()));

        for (Player player : Bukkit.getServer().getOnlinePlayers()) {
            boolean sendMessage = false;
            // Every online player needs a listening list in the map here; players without the
            // talking channel are removed from this message's recipients.
            for (String s : Main.getInstance().playerListening.get(player)) {
                if (s.equals(talkingChannel)) {
                    sendMessage = true;
                }
            }
            if (!sendMessage) {
                event.getRecipients().remove(player);
            }
        }

        // BungeeCord Forward message: subchannel "Forward", target "ALL" and then the talking
        // channel as the forward channel, followed by a length-prefixed payload.
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF("Forward");
        out.writeUTF("ALL"); // Server to forward to
        out.writeUTF(talkingChannel); // Channel

        ByteArrayOutputStream msgbytes = new ByteArrayOutputStream();
        DataOutputStream msgout = new DataOutputStream(msgbytes);
        try {
            msgout.writeUTF(bungeeMessage);
            msgout.writeShort(123);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The payload length comes before its bytes, so the receiving side can read exactly the
        // payload.
        out.writeShort(msgbytes.toByteArray().length);
        out.write(msgbytes.toByteArray());

        // Sent through the chatting player's connection, since plugin messages travel over a
        // player connection.
        event.getPlayer().sendPluginMessage(Main.getInstance(), "BungeeCord", out.toByteArray());
    }

}
