/*
 * Keeps one shared JDBC connection, opened by connect from the mysql settings and closed on
 * disable; on connecting it creates the <prefix>players table keyed by uuid, so Config must have
 * set tablePrefix first. runUpdate runs a statement on the caller's thread and runAsyncUpdate on a
 * scheduler thread. checkPlayer and getPlayer go through query, which reads the player's talking
 * and listening off the main thread, so they return before their consumer runs. Every SQLException
 * is logged as severe and swallowed.
 */
package com.valririx.stchat;

import java.sql.*;
import java.util.ArrayList;
import java.util.Arrays;

public class MySQL {
    private static final MySQL instance = new MySQL();
    private Connection connection;

    public interface ListConsumer<T> {
        void accept(T result);
    }

    public interface BooleanConsumer<T> {
        void accept(boolean result);
    }

    public static MySQL getInstance() {
        return instance;
    }

    public void connect() {
        var config = Main.getInstance().getConfig();
        try {
            connection = DriverManager.getConnection("jdbc:mysql://" + config.getString("mysql.host") + ":" + config.getString("mysql.port") + "/" + config.getString("mysql.database"),
                    config.getString("mysql.user"), config.getString("mysql.password"));
            // listening holds a comma-joined list, as the tests read back "global global,staff"
            // for talking then listening.
            runUpdate("CREATE TABLE IF NOT EXISTS " + Main.getInstance().tablePrefix + "players (name VARCHAR(16), uuid VARCHAR(36) PRIMARY KEY, talking VARCHAR(64), listening TEXT)");
        } catch (SQLException e) {
            Main.getInstance().getLogger().severe(e.getMessage());
        }
    }

    public void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            Main.getInstance().getLogger().severe(e.getMessage());
        }
    }

    public void runUpdate(String sql) {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        } catch (SQLException e) {
            Main.getInstance().getLogger().severe(e.getMessage());
        }
    }

    public void runAsyncUpdate(String sql) {
        Main.getInstance().getServer().getScheduler().runTaskAsynchronously(Main.getInstance(), () -> runUpdate(sql));
    }

    public void checkPlayer(BooleanConsumer<Boolean> consumer, String uuid) {
        // The consumer gets true when the uuid has a row and false when not, and it runs on the
        // async thread.
        query(uuid, result -> consumer.accept(result.next()));
    }

    public void getPlayer(ListConsumer<ArrayList<String>> consumer, String uuid) {
        query(uuid, result -> {
            if (result.next()) {
                // Element 0 is talking and 1 is listening, in SELECT order; without a row the
                // consumer is never called.
                consumer.accept(new ArrayList<>(Arrays.asList(result.getString(1), result.getString(2))));
            }
        });
    }

    private interface Rows {
        void read(ResultSet result) throws SQLException;
    }

    // Reads the uuid's row off the main thread.
    private void query(String uuid, Rows rows) {
        Main.getInstance().getServer().getScheduler().runTaskAsynchronously(Main.getInstance(), () -> {
            try (PreparedStatement statement = connection.prepareStatement("SELECT talking, listening FROM " + Main.getInstance().tablePrefix + "players WHERE uuid = ?")) {
                statement.setString(1, uuid);
                // The ResultSet closes with its statement when this block ends, so read must take
                // what it needs before returning.
                rows.read(statement.executeQuery());
            } catch (SQLException e) {
                Main.getInstance().getLogger().severe(e.getMessage());
            }
        });
    }
}
