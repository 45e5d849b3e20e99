// Stand-in for Bukkit, not the real server: as it is, the console.
package org.bukkit.command;

public class CommandSender {
    public void sendMessage(String message) {
        System.out.println(message);
    }
}
