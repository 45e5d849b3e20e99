/*
 * Removes the quitting player's entries from both shared maps, so those maps only hold players who
 * are still online.
 */
package com.valririx.stchat.listeners;

import com.valririx.stchat.Main;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class QuitEvent implements Listener{

	@EventHandler
	public void onQuit(PlayerQuitEvent event){
		Main.getInstance().playerListening.remove(event.getPlayer());
		Main.getInstance().playerTalking.remove(event.getPlayer());
	}
	
}
