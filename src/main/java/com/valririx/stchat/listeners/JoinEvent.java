/*
 * On join, the player gets the default talking and listening channels at once, and then the
 * database is asked whether the UUID has a row. A new player is inserted with those defaults,
 * while an existing player's stored talking and listening values are loaded through a second
 * callback that replaces the defaults.
 */
package com.valririx.stchat.listeners;

import com.valririx.stchat.Main;
import com.valririx.stchat.MySQL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class JoinEvent implements Listener{

	@EventHandler
	public void onJoin(PlayerJoinEvent event){
        Main.getInstance().playerTalking.put(event.getPlayer(), Main.getInstance().defaultTalking);
        // A copy, so channel changes made for one player leave the shared default list untouched.
        Main.getInstance().playerListening.put(event.getPlayer(), new ArrayList<>(Main.getInstance().defaultListening));

        MySQL.ListConsumer<ArrayList<String>> getPlayerPreferences = new MySQL.ListConsumer<ArrayList<String>>() {
            @Override
            public void accept(ArrayList<String> result) {
                // Index 0 is the talking channel and index 1 the comma-joined listening string, so
                // "global,trade" becomes [global, trade]; it is wrapped in an ArrayList because
                // MainCommand adds to and removes from it.
                List<String> listening = new ArrayList<String>(Arrays.asList(result.get(1).split(",")));
                Main.getInstance().playerTalking.put(event.getPlayer(), result.get(0));
                Main.getInstance().playerListening.put(event.getPlayer(), listening);
            }
        };

        MySQL.BooleanConsumer<Boolean> ifPlayerExists = new MySQL.BooleanConsumer<Boolean>() {
            @Override
            public void accept(boolean result) {
                if (!result) {
                    String defaultListeningString = StringUtils.join(Main.getInstance().defaultListening, ',');
                    Main.getInstance().getLogger().info("Adding " + event.getPlayer().getName() + " to the database");
                    // Columns in table order: name, UUID, talking channel and listening string.
                    MySQL.getInstance().runUpdate("INSERT INTO " + Main.getInstance().tablePrefix + "players VALUES ('" + event.getPlayer().getName() + "','" + event.getPlayer().getUniqueId() + "','" + Main.getInstance().defaultTalking + "','" + defaultListeningString + "')");
                } else {
                    MySQL.getInstance().getPlayer(getPlayerPreferences, event.getPlayer().getUniqueId().toString());
                }
            }
        };

        // Starts the chain: this check decides between inserting a row and loading stored
        // preferences.
        MySQL.getInstance().checkPlayer(ifPlayerExists, event.getPlayer().getUniqueId().toString());
	}

}
