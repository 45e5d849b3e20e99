// Stand-in for the Bukkit server, not the real Minecraft server: hosts a plug-in jar, driven by console lines,
// each once the async tasks of the line before it have ended.
package org.bukkit;

import com.google.common.io.*;

import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import net.milkbowl.vault.chat.Chat;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, String> prefixes = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Set<String> outgoing = new HashSet<>();
    private final Map<String, PluginMessageListener> incoming = new HashMap<>();
    private final Chat chat = new Chat() {
        public String getPlayerPrefix(Player player) {
            return prefixes.get(player.getName());
        }
    };
    private final AtomicInteger pending = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%6$s%n");
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Server.class.getClassLoader());
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        String name = (String) description.get("name");
        Server server = Bukkit.server = new Server();
        for (String command : ((Map<String, ?>) description.get("commands")).keySet()) {
            server.commands.put(command, new Command(command));
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(server, name);
        plugin.onEnable();
        System.out.println("Done, " + name + " enabled");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        // Unlike a real server, the next console line is handled only after settle sees no task
        // from runTaskAsynchronously still running.
        for (String line; (line = console.readLine()) != null && !line.equals("stop"); server.settle()) {
            try {
                server.handle(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        plugin.onDisable();
        System.exit(0);
    }

    private void handle(String line) throws Exception {
        String[] word = line.split(" ", 3);
        Player player = players.get(word.length > 1 ? word[1] : "");
        switch (word[0]) {
            case "join" -> {
                String[] join = line.split(" ", 4);
                player = new Player(join[1], join.length > 2 ? Arrays.asList(join[2].split(",")) : List.of());
                prefixes.put(join[1], join.length > 3 ? join[3] : "");
                players.put(join[1], player);
                callEvent(new PlayerJoinEvent(player));
            }
            case "chat" -> {
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, word[2], new LinkedHashSet<>(players.values()));
                callEvent(event);
                for (Player recipient : event.getRecipients()) {
                    recipient.sendMessage(String.format(event.getFormat(), player.getDisplayName(), event.getMessage()));
                }
            }
            case "cmd" -> dispatch(player, word[2]);
            case "quit" -> {
                callEvent(new PlayerQuitEvent(player));
                players.remove(word[1]);
            }
            // Feeds the plug-in a BungeeCord Forward as it arrives on a receiving server
            // (subchannel, short length, then data), with the first online player as carrier.
            case "bungee" -> {
                byte[] data = Base64.getDecoder().decode(word[2]);
                ByteArrayDataOutput out = ByteStreams.newDataOutput();
                out.writeUTF(word[1]);
                out.writeShort(data.length);
                out.write(data);
                incoming.get("BungeeCord").onPluginMessageReceived("BungeeCord", players.values().iterator().next(), out.toByteArray());
            }
            default -> dispatch(new CommandSender(), line);
        }
    }

    private void callEvent(Object event) throws Exception {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }

    private void dispatch(CommandSender sender, String line) {
        String[] word = line.split(" ");
        Command command = commands.get(word[0]);
        command.getExecutor().onCommand(sender, command, word[0], Arrays.copyOfRange(word, 1, word.length));
    }

    private void settle() throws InterruptedException {
        while (pending.get() > 0) {
            Thread.sleep(5);
        }
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    public Command getPluginCommand(String name) {
        return commands.get(name);
    }

    /**
     * These four return the server itself, where Bukkit gives separate plugin manager, messenger,
     * services manager and scheduler objects.
     */
    public Server getPluginManager() {
        return this;
    }

    public Server getMessenger() {
        return this;
    }

    public Server getServicesManager() {
        return this;
    }

    public Server getScheduler() {
        return this;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    public void registerOutgoingPluginChannel(JavaPlugin plugin, String channel) {
        outgoing.add(channel);
    }

    public void registerIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
        incoming.put(channel, listener);
    }

    /**
     * Gives the built-in Chat, with prefixes from join lines, whatever class is asked for, where
     * Bukkit returns the registered provider or null.
     */
    public <T> T load(Class<T> service) {
        return service.cast(chat);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        pending.incrementAndGet();
        new Thread(() -> {
            try {
                task.run();
            } finally {
                pending.decrementAndGet();
            }
        }).start();
    }

    /**
     * Prints the message instead of sending it, showing a Forward as its target, subchannel and
     * Base64 data.
     */
    public void sendPluginMessage(JavaPlugin source, String channel, byte[] message) {
        if (!outgoing.contains(channel)) {
            throw new IllegalArgumentException("Plug-in channel " + channel + " is not registered as outgoing");
        }
        ByteArrayDataInput in = ByteStreams.newDataInput(message);
        String text = Base64.getEncoder().encodeToString(message);
        if (channel.equals("BungeeCord") && in.readUTF().equals("Forward")) {
            String route = "Forward " + in.readUTF() + " " + in.readUTF() + " ";
            byte[] data = new byte[in.readShort()];
            in.readFully(data);
            text = route + Base64.getEncoder().encodeToString(data);
        }
        System.out.println("plugin message " + channel + ": " + text);
    }
}
