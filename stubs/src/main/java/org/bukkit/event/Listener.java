// Stand-in for Bukkit, not the real server.
package org.bukkit.event;

public interface Listener {
}
