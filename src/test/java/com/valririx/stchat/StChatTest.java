package com.valririx.stchat;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.valririx.stchat.listeners.QuitEvent;

import java.io.*;
import java.nio.file.*;
import java.sql.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

// Runs the stand-in server with target/stChat.jar as the README does, on the database of .ci/run.
class StChatTest {
    @TempDir
    Path dir;
    private BufferedReader console;
    private PrintStream input;

    @BeforeEach
    void freshTable() throws Exception {
        // The plugin's own default config with stchat_ turned into test_, so the plugin uses
        // test_players; saveDefaultConfig then leaves this file in place.
        Files.writeString(Files.createDirectories(dir.resolve("plugins/stChat")).resolve("config.yml"), Files.readString(Path.of("src/main/resources/config.yml")).replace("stchat_", "test_"));
        try (Connection connection = connect()) {
            connection.createStatement().execute("DROP TABLE IF EXISTS test_players");
        }
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/stchat", "stchat", "stchat");
    }

    private static String row(String name) throws SQLException {
        try (Connection connection = connect()) {
            // Talking and listening joined by a space, e.g. "global global,staff"; null when the
            // name has no row.
            PreparedStatement statement = connection.prepareStatement("SELECT CONCAT(talking, ' ', listening) FROM test_players WHERE name = ?");
            statement.setString(1, name);
            ResultSet result = statement.executeQuery();
            return result.next() ? result.getString(1) : null;
        }
    }

    private void start(String... lines) throws IOException {
        Process server = new ProcessBuilder("java", "-Dfile.encoding=UTF-8", "-jar", new File("stubs/target/stand-in-server.jar").getAbsolutePath(),
                new File("target/stChat.jar").getAbsolutePath()).directory(dir.toFile()).redirectErrorStream(true).start();
        // Kills the server after 60 seconds so that a hung run still ends console.lines in stop.
        CompletableFuture.delayedExecutor(60, TimeUnit.SECONDS).execute(server::destroy);
        console = new BufferedReader(new InputStreamReader(server.getInputStream(), UTF_8));
        input = new PrintStream(server.getOutputStream(), true, UTF_8);
        input.println(String.join("\n", lines));
    }

    // What the console prints from here to the end of the server.
    private String stop() {
        input.println("stop");
        return console.lines().collect(Collectors.joining("\n"));
    }

    private String run(String... lines) throws IOException {
        start(lines);
        return stop();
    }

    // Each line is "[Player] message", sent behind the prefix of messages.yml.
    private static void assertSays(String out, String... lines) {
        for (String line : lines) {
            // e.g. "[Bob] §cNo permission." must be printed as "[Bob] §b[stChat] §cNo
            // permission.".
            assertTrue(out.contains(line.replaceFirst("] ", "] §b[stChat] ")), line + " is not in:\n" + out);
        }
    }

    @Test
    void chatLineGoesToItsChannelsListenersAndTheNetwork() throws Exception {
        // Alice's fourth word is her Vault prefix; the expected line shows its & codes as § with
        // its $ and % kept as written, and Bob, without the staff permission, must see nothing.
        String line = "[Carol] §c[S] §r§c[$VIP 100%]§r Alice: hello", out = run("join Alice stChat.join,stChat.channel.staff &c[$VIP 100%]&r ",
                "join Bob", "join Carol stChat.join,stChat.channel.staff", "cmd Alice stc join staff", "cmd Carol stc join staff", "chat Alice hello");
        assertTrue(out.contains(line) && !out.contains("[Bob]"), out);
        // Replays the Base64 data printed after "Forward ALL staff " as if another server had
        // forwarded it, to a run where Carol, who joined staff before, must get it and Bob must
        // not.
        out = run("join Bob", "join Carol", "bungee staff " + out.split("Forward ALL staff ")[1].lines().findFirst().get());
        assertTrue(out.contains(line) && !out.contains("[Bob]"), out);
    }

    @Test
    void playerWhoQuitsIsForgotten() {
        // Constructing Main replaces the static instance, so this test needs no server or
        // database.
        Main main = new Main();
        Player alice = new Player("Alice", List.of());
        main.playerTalking.put(alice, "global");
        main.playerListening.put(alice, List.of("global"));
        new QuitEvent().onQuit(new PlayerQuitEvent(alice));
        assertTrue(main.playerTalking.isEmpty() && main.playerListening.isEmpty());
    }

    @Test
    void reloadTakesInEditedMessagesAndChannels() throws Exception {
        start("join Bob stChat.join");
        // Waits for the first printed line before editing the files the plugin has already read.
        console.readLine();
        Path folder = dir.resolve("plugins/stChat");
        // The two-space indent places trade inside the mapping that ends config.yml, which the
        // test takes to be channels.
        Files.writeString(folder.resolve("config.yml"), "  trade: [Trade, T, '%player%: %message%', stChat.join]\n", StandardOpenOption.APPEND);
        // Bob, lacking stChat.reload, gets "No permission." for his own reload.
        input.println("stc reload\ncmd Bob stc join trade\ncmd Bob stc reload");
        while (!console.readLine().contains("Joined trade")) ;
        // Changes only messages.yml, so "Welcome to trade." shows that Alice's reload reread it.
        Files.writeString(folder.resolve("messages.yml"), Files.readString(folder.resolve("messages.yml")).replace("Joined", "Welcome to"));
        input.println("join Alice stChat.join,stChat.reload\ncmd Alice stc reload\ncmd Alice stc join trade");
        assertSays(stop(), "[Bob] §cNo permission.", "[Alice] §aConfig reloaded", "[Alice] §aWelcome to trade.");
    }

    @Test
    void joinCommand() throws Exception {
        String out = run("join Alice stChat.join,stChat.channel.staff", "join Bob stChat.join", "join Carol", "cmd Alice stc join staff", "cmd Alice stc join global",
                "cmd Alice stc j global", "cmd Bob stc join staff", "cmd Bob stc join nowhere", "cmd Bob stc join", "cmd Carol stc join global");
        assertSays(out, "[Alice] §aJoined staff.", "[Alice] §aTalking in global.", "[Alice] §eAlready talking in global.", "[Bob] §cNo permission for that channel.",
                "[Bob] §cNo such channel for you.", "[Bob] §cMissing argument, use <channel>", "[Carol] §cNo permission.");
        // stc j is accepted like stc join, and Alice ends talking in global while listening to
        // global and staff.
        assertEquals("global global,staff", row("Alice"));
    }

    @Test
    void leaveCommandOnChannelsKeptFromTheLastJoin() throws Exception {
        // This first run only leaves a stored row for Alice listening to staff; the second run
        // starts from it.
        run("join Alice stChat.join,stChat.channel.staff", "cmd Alice stc join staff");
        String out = run("join Alice stChat.leave", "join Bob stChat.join", "cmd Alice stc leave global", "cmd Alice stc l staff", "cmd Alice stc leave staff", "cmd Bob stc leave global");
        assertSays(out, "[Alice] §aLeft global.", "[Alice] §aLeft staff.", "[Alice] §eNo longer talking in staff.", "[Alice] §eTalking in the default channel, not staff.",
                "[Alice] §eListening to the default channels.", "[Alice] §cNo such channel for you.", "[Bob] §cNo permission.");
        // With every channel left, the row falls back to the defaults, global for both.
        assertEquals("global global", row("Alice"));
    }

    @Test
    void stcAloneOrWithAnUnknownWordForPlayersAndTheConsole() throws Exception {
        String out = run("join Alice", "cmd Alice stc", "cmd Alice stc dance", "stc dance", "stc");
        assertSays(out, "[Alice] §cMissing argument, use <join|leave>", "[Alice] §cUnknown argument, use <join|leave>");
        // Console replies print as [stChat] lines, offer only reload, and come in the order the
        // commands were typed.
        assertTrue(out.contains("[stChat] §cUnknown argument, use <reload>\n[stChat] §cMissing argument, use <reload>"), out);
    }
}
