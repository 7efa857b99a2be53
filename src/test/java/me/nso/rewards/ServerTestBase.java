package me.nso.rewards;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/**
 * Runs the built plugin (target/classes) on the stand-in server of stubs/ in a temporary server
 * folder, the way the server enables it from plugins/, and drives it with console lines.
 */
abstract class ServerTestBase {

    @TempDir
    Path serverDir;

    StandinServer server;

    /** Starts the server and returns what it printed while enabling the plugins. */
    String start() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            server = StandinServer.start(serverDir, Path.of("target/classes").toUri().toURL());
        } finally {
            System.setOut(out);
        }
        String log = buffer.toString(StandardCharsets.UTF_8);
        out.print(log);
        return log;
    }

    /** Stops the server and starts it again on the same folder. */
    String restart() throws Exception {
        server.stop();
        return start();
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    /** Runs console lines in order and returns everything they printed. */
    String run(String... lines) {
        StringBuilder all = new StringBuilder();
        for (String line : lines) all.append(server.run(line));
        return all.toString();
    }

    Path dataFile(String name) {
        return serverDir.resolve("plugins/NsoRewards").resolve(name);
    }

    /**
     * Sets a value in one of the plugin's files before the server starts (or before a reload),
     * starting from the bundled default when the file is not there yet.
     */
    void set(String file, String path, Object value) throws Exception {
        Path target = dataFile(file);
        if (!Files.exists(target)) {
            Files.createDirectories(target.getParent());
            Files.copy(Path.of("target/classes").resolve(file), target);
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(target.toFile());
        yaml.set(path, value);
        yaml.save(target.toFile());
    }

    /** Sets config.yml values, given as path/value pairs. */
    void config(Object... pathsAndValues) throws Exception {
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            set("config.yml", (String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
    }

    double money(String name) {
        return Double.parseDouble(value(run("money " + name), "\\[money\\] " + name + ": (\\S+)"));
    }

    int points(String name) {
        return Integer.parseInt(value(run("points " + name), "\\[points\\] " + name + ": (\\S+)"));
    }

    static String value(String output, String regex) {
        Matcher m = Pattern.compile(regex).matcher(output);
        if (!m.find()) throw new AssertionError("no match for " + regex + " in:\n" + output);
        return m.group(1);
    }

    /** Number of the first clickable part whose command contains the text, as printed by the server. */
    static int clickable(String output, String command) {
        Matcher m = Pattern.compile("\\[#(\\d+) ([^\\]]*)\\]").matcher(output);
        while (m.find()) {
            if (m.group(2).contains(command)) return Integer.parseInt(m.group(1));
        }
        throw new AssertionError("no clickable part running " + command + " in:\n" + output);
    }

    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    Connection database() throws Exception {
        return DriverManager.getConnection("jdbc:sqlite:" + dataFile("database.db"));
    }
}
