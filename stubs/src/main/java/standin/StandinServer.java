// Stand-in host: a console "server" that loads plugins, ticks a scheduler and simulates players.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.dialog.Dialog;
import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import net.md_5.bungee.api.chat.BaseComponent;

import org.black_ixx.playerpoints.PlayerPoints;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import standin.dialog.DialogView;
import standin.plugins.StandinEconomy;
import standin.plugins.VaultPlugin;
import standin.plugins.ViaVersionPlugin;

public class StandinServer implements Server {
    private static final long TICK_NANOS = 50_000_000L;
    private static final Object OUT_LOCK = new Object();
    private static volatile StandinServer current;

    private final Path dir;
    private final Path pluginsDir;
    private final Logger logger = new PluginLogger("");
    private final StandinScheduler scheduler = new StandinScheduler();
    private final StandinPluginManager pluginManager = new StandinPluginManager(this);
    private final StandinServicesManager servicesManager = new StandinServicesManager();
    private final StandinConsoleSender console = new StandinConsoleSender();
    private final List<World> worlds = List.of(new StandinWorld("world"));
    private final Map<UUID, StandinPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, UUID> known = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, PluginCommand> commands = Collections.synchronizedMap(new LinkedHashMap<>());
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final Spigot spigot = new Spigot() {
        @Override
        public void broadcast(BaseComponent... components) {
            for (Player p : getOnlinePlayers()) p.spigot().sendMessage(components);
            console.spigot().sendMessage(components);
        }
    };
    private final long threadIdMark;
    private Thread mainThread;
    private volatile boolean stopped;
    private long nextTickAt;
    private StringBuilder capture;
    private long outputCount;

    private StandinServer(Path dir) {
        this.dir = dir;
        this.pluginsDir = dir.resolve("plugins");
        // Threads already running (a test runner's own, say) are not the plugins' work.
        this.threadIdMark = Thread.getAllStackTraces().keySet().stream().mapToLong(Thread::threadId).max().orElse(0);
    }

    // ================= start / run / stop =================

    /** Starts a server in serverDir, loading plugins/*.jar and each extra plugin root (directory or jar). */
    public static StandinServer start(Path serverDir, URL... extraPluginRoots) {
        StandinServer s = new StandinServer(serverDir);
        current = s;
        Bukkit.setServer(s);
        s.mainThread = new Thread(s::mainLoop, "Server thread");
        s.mainThread.setDaemon(true);
        s.nextTickAt = System.nanoTime() + TICK_NANOS;
        s.mainThread.start();
        s.callOnMain(() -> {
            s.boot(extraPluginRoots);
            s.settle(true, 100, 5000);
            return null;
        });
        return s;
    }

    /** Runs one console line on the main thread, settles, and returns everything printed meanwhile. */
    public String run(String line) {
        if (line.trim().equals("stop")) {
            synchronized (OUT_LOCK) { capture = new StringBuilder(); }
            stop();
            return endCapture();
        }
        if (stopped) throw new IllegalStateException("server is stopped");
        return callOnMain(() -> {
            synchronized (OUT_LOCK) { capture = new StringBuilder(); }
            try {
                execute(line);
            } catch (IllegalArgumentException e) {
                note("cannot run '" + line.strip() + "': " + e.getMessage());
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Console line failed: " + line, t);
            }
            settle(true, 100, 5000);
            return endCapture();
        });
    }

    private String endCapture() {
        synchronized (OUT_LOCK) {
            String s = capture == null ? "" : capture.toString();
            capture = null;
            return s;
        }
    }

    /** Disables plugins (reverse order), cancels tasks, saves known players, stops threads. Idempotent. */
    public void stop() {
        synchronized (this) {
            if (stopped || mainThread == null) return;
            callOnMain(() -> {
                List<Plugin> list = pluginManager.pluginList();
                Collections.reverse(list);
                for (Plugin p : list) {
                    if (!p.isEnabled()) continue;
                    p.getLogger().info("Disabling " + p.getDescription().getFullName());
                    pluginManager.disablePlugin(p);
                }
                scheduler.cancelAll();
                for (StandinPlayer p : onlineList()) p.setOnline(false);
                online.clear();
                savePlayers();
                return null;
            });
            stopped = true;
            jobs.add(() -> {});
        }
        try {
            mainThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        scheduler.shutdown();
    }

    private void mainLoop() {
        while (!stopped) {
            try {
                long wait = nextTickAt - System.nanoTime();
                Runnable job = wait > 0 ? jobs.poll(wait, TimeUnit.NANOSECONDS) : jobs.poll();
                if (job != null) {
                    job.run();
                    continue;
                }
                realtimeTick();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Exception in server tick loop", t);
            }
        }
    }

    /** Runs a tick if one is due in real time (20 per second). */
    private void realtimeTick() {
        long now = System.nanoTime();
        if (now < nextTickAt) return;
        scheduler.tick();
        nextTickAt += TICK_NANOS;
        if (now - nextTickAt > 1_000_000_000L) nextTickAt = now + TICK_NANOS;
    }

    private <T> T callOnMain(Callable<T> c) {
        if (Thread.currentThread() == mainThread) {
            try {
                return c.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        if (stopped) throw new IllegalStateException("server is stopped");
        FutureTask<T> f = new FutureTask<>(c);
        jobs.add(f);
        try {
            return f.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
        }
    }

    /**
     * Lets running work finish: due sync tasks run, the async pool empties, and nothing new is printed,
     * run or busy for quietMs; at most maxMs. In real-time mode ticks keep advancing meanwhile.
     */
    private void settle(boolean realtime, long quietMs, long maxMs) {
        long start = System.nanoTime();
        long lastActivity = start;
        long runs = scheduler.getRunCount();
        long outs = outputCount();
        long lastThreadCheck = 0;
        while (true) {
            if (realtime) realtimeTick();
            long now = System.nanoTime();
            long r = scheduler.getRunCount();
            long o = outputCount();
            if (r != runs || o != outs) {
                runs = r;
                outs = o;
                lastActivity = now;
            }
            if (scheduler.isAsyncBusy() || (realtime && scheduler.hasSyncDueSoon())) lastActivity = now;
            if (now - lastThreadCheck > 10_000_000L) {
                lastThreadCheck = now;
                if (otherThreadsBusy()) lastActivity = now;
            }
            if (now - lastActivity >= quietMs * 1_000_000L || now - start >= maxMs * 1_000_000L) return;
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** True if a thread started since this server (e.g. a plugin's own executor) is running. */
    private boolean otherThreadsBusy() {
        Thread[] threads = new Thread[Thread.activeCount() * 2 + 16];
        int n = Thread.enumerate(threads);
        for (int i = 0; i < n; i++) {
            Thread t = threads[i];
            if (t == mainThread || t == Thread.currentThread() || t.threadId() <= threadIdMark) continue;
            if (t.getState() == Thread.State.RUNNABLE) return true;
        }
        return false;
    }

    // ================= output =================

    /** Prints one line (to stdout and to the capture of the current console line). */
    public static void out(String line) {
        StandinServer s = current;
        synchronized (OUT_LOCK) {
            System.out.println(line);
            if (s != null) {
                s.outputCount++;
                if (s.capture != null) s.capture.append(line).append('\n');
            }
        }
    }

    private long outputCount() {
        synchronized (OUT_LOCK) { return outputCount; }
    }

    private static void note(String text) { out("[server] " + text); }

    // ================= boot: plugins =================

    private void boot(URL[] extraRoots) throws IOException {
        Files.createDirectories(pluginsDir);
        Path bstats = pluginsDir.resolve("bStats").resolve("config.yml");
        if (!Files.exists(bstats)) {
            Files.createDirectories(bstats.getParent());
            Files.writeString(bstats, "enabled: false\n");
        }
        loadPlayers();
        List<JavaPlugin> builtins = List.of(
                new VaultPlugin(pluginsDir.resolve("Vault").toFile()),
                new PlayerPoints(pluginsDir.resolve("PlayerPoints").toFile()),
                new PlaceholderAPIPlugin(pluginsDir.resolve("PlaceholderAPI").toFile()),
                new ViaVersionPlugin(pluginsDir.resolve("ViaVersion").toFile()));
        for (JavaPlugin p : builtins) {
            pluginManager.addPlugin(p);
            enable(p);
        }
        List<JavaPlugin> loaded = new ArrayList<>();
        List<URL> roots = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(pluginsDir, "*.jar")) {
            List<Path> jars = new ArrayList<>();
            ds.forEach(jars::add);
            Collections.sort(jars);
            for (Path jar : jars) roots.add(jar.toUri().toURL());
        }
        if (extraRoots != null) Collections.addAll(roots, extraRoots);
        for (URL root : roots) {
            JavaPlugin p = load(root);
            if (p != null) loaded.add(p);
        }
        // Plugins are enabled in file-name order, and depend, softdepend and loadbefore entries
        // are neither used for ordering nor checked. Bukkit sorts plugins by those entries and
        // refuses a plugin whose hard dependency is absent.
        for (JavaPlugin p : loaded) enable(p);
        logger.info("Done! Stand-in server is running with " + online.size() + " players online.");
    }

    private JavaPlugin load(URL root) {
        try {
            root = directoryUrl(root);
            PluginClassLoader loader = new PluginClassLoader(root, StandinServer.class.getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) {
                logger.severe("Could not load '" + root + "': no plugin.yml");
                return null;
            }
            PluginDescriptionFile desc;
            try (InputStream in = yml.openStream()) {
                desc = new PluginDescriptionFile(in);
            }
            if (pluginManager.getPlugin(desc.getName()) != null) {
                logger.severe("Ambiguous plugin name '" + desc.getName() + "' in '" + root + "'");
                return null;
            }
            loader.setPlugin(desc, pluginsDir.resolve(desc.getName()).toFile());
            Class<?> main = Class.forName(desc.getMain(), true, loader);
            JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            registerCommands(plugin, desc);
            pluginManager.addPlugin(plugin);
            plugin.getLogger().info("Loading " + desc.getFullName());
            plugin.onLoad();
            return plugin;
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Could not load '" + root + "' in folder '" + pluginsDir + "'", t);
            return null;
        }
    }

    private static URL directoryUrl(URL url) throws Exception {
        if ("file".equals(url.getProtocol()) && !url.getPath().endsWith("/")) {
            File f = new File(url.toURI());
            if (f.isDirectory()) return URI.create(url.toString() + "/").toURL();
        }
        return url;
    }

    private void registerCommands(Plugin plugin, PluginDescriptionFile desc) {
        for (Map.Entry<String, Map<String, Object>> e : desc.getCommands().entrySet()) {
            String name = e.getKey().toLowerCase(Locale.ROOT);
            Map<String, Object> sec = e.getValue();
            PluginCommand cmd = new PluginCommand(name, plugin);
            if (sec.get("usage") != null) cmd.setUsage(String.valueOf(sec.get("usage")));
            if (sec.get("permission") != null) cmd.setPermission(String.valueOf(sec.get("permission")));
            if (sec.get("permission-message") != null) cmd.setPermissionMessage(String.valueOf(sec.get("permission-message")));
            List<String> aliases = PluginDescriptionFile.list(sec.get("aliases"));
            commands.put(name, cmd);
            commands.put(desc.getName().toLowerCase(Locale.ROOT) + ":" + name, cmd);
            for (String a : aliases) commands.putIfAbsent(a.toLowerCase(Locale.ROOT), cmd);
        }
    }

    private void enable(JavaPlugin p) {
        p.getLogger().info("Enabling " + p.getDescription().getFullName());
        try {
            // No PluginEnableEvent is fired, unlike Bukkit, which raises one when a plugin is
            // enabled.
            p.setEnabled(true);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + p.getDescription().getFullName()
                    + " (Is it up to date?)", t);
            pluginManager.disablePlugin(p);
        }
    }

    // ================= known players =================

    private Path playersFile() { return dir.resolve("players.yml"); }

    private void loadPlayers() {
        Path f = playersFile();
        if (!Files.exists(f)) return;
        try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
            Object o = new Yaml(new SafeConstructor(new LoaderOptions())).load(r);
            if (o instanceof Map<?, ?> m && m.get("players") instanceof Map<?, ?> players) {
                for (Map.Entry<?, ?> e : players.entrySet()) {
                    known.put(String.valueOf(e.getKey()), UUID.fromString(String.valueOf(e.getValue())));
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not read " + f, e);
        }
    }

    private void savePlayers() {
        Map<String, String> players = new LinkedHashMap<>();
        synchronized (known) {
            for (Map.Entry<String, UUID> e : known.entrySet()) players.put(e.getKey(), e.getValue().toString());
        }
        try (Writer w = Files.newBufferedWriter(playersFile(), StandardCharsets.UTF_8)) {
            new Yaml().dump(Map.of("players", players), w);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not save " + playersFile(), e);
        }
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private String knownName(UUID id) {
        synchronized (known) {
            for (Map.Entry<String, UUID> e : known.entrySet()) if (e.getValue().equals(id)) return e.getKey();
        }
        return null;
    }

    private List<StandinPlayer> onlineList() {
        synchronized (online) { return new ArrayList<>(online.values()); }
    }

    // ================= permissions =================

    /** Value of a permission nobody set explicitly: its plugin.yml default, else true for ops. */
    boolean permissionDefault(String permission, boolean op) {
        for (Plugin p : pluginManager.pluginList()) {
            for (Map.Entry<String, Map<String, Object>> e : p.getDescription().getPermissionSections().entrySet()) {
                if (!e.getKey().equalsIgnoreCase(permission)) continue;
                Object def = e.getValue().get("default");
                if (def == null) return op;
                String d = String.valueOf(def).toLowerCase(Locale.ROOT);
                return switch (d) {
                    case "true" -> true;
                    case "false" -> false;
                    // Only true, false and these not-op spellings are recognised. Bukkit also
                    // accepts forms such as yes or off, which fall back to the op value here.
                    case "not op", "notop", "!op", "not_op" -> !op;
                    default -> op;
                };
            }
        }
        return op;
    }

    // ================= Server =================

    @Override public String getName() { return "Standin"; }
    @Override public String getVersion() { return "standin-1.0 (MC: 1.21.8)"; }
    @Override public String getBukkitVersion() { return "1.21.8-R0.1-SNAPSHOT"; }
    /**
     * Always false in this stub, where a real server reports its configured mode; names are always
     * turned into offline-mode UUIDs.
     */
    @Override public boolean getOnlineMode() { return false; }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(onlineList()); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ServicesManager getServicesManager() { return servicesManager; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    StandinScheduler scheduler() { return scheduler; }
    StandinServicesManager servicesManager() { return servicesManager; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    public List<World> getWorlds() { return worlds; }
    @Override public Spigot spigot() { return spigot; }

    @Override
    public Player getPlayer(UUID id) { return id == null ? null : online.get(id); }

    @Override
    public Player getPlayer(String name) {
        // Only an exact, case-insensitive name matches here, whereas Bukkit's getPlayer(String)
        // falls back to an online player whose name starts with the given text.
        for (StandinPlayer p : onlineList()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayer(name);
        if (p != null) return p;
        synchronized (known) {
            for (Map.Entry<String, UUID> e : known.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) return new StandinOfflinePlayer(e.getKey(), e.getValue(), true);
            }
        }
        return new StandinOfflinePlayer(name, offlineUuid(name), false);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        if (p != null) return p;
        String name = knownName(id);
        return new StandinOfflinePlayer(name, id, name != null);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return name == null ? null : commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public int broadcastMessage(String message) {
        List<StandinPlayer> players = onlineList();
        // Sends to every online player and the console, with no check of the broadcast permission
        // channel that Bukkit uses to pick recipients.
        for (Player p : players) p.sendMessage(message);
        console.sendMessage(message);
        return players.size();
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts.length == 0 ? "" : parts[0].toLowerCase(Locale.ROOT);
        String[] args = parts.length <= 1 ? new String[0] : java.util.Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand cmd = commands.get(label);
        // Apart from say, only plugin commands exist here. The built-in say runs for any sender,
        // without the permission a vanilla server asks of players.
        if (cmd == null && label.equals("say")) {
            broadcastMessage("[Server] " + String.join(" ", args));
            return true;
        }
        if (cmd == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            cmd.execute(sender, label, args);
        } catch (CommandException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex.getCause() != null ? ex.getCause() : ex);
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** A player chats: AsyncPlayerChatEvent off the main thread, then the message goes to its recipients. */
    void chat(StandinPlayer player, String message) {
        if (message.startsWith("/")) {
            // The command runs straight away with no PlayerCommandPreprocessEvent, which Bukkit
            // fires before running a command a player types.
            player.performCommand(message.substring(1));
            return;
        }
        scheduler.runInternalAsync(() -> {
            Set<Player> recipients = new LinkedHashSet<>(onlineList());
            AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(true, player, message, recipients);
            pluginManager.callEvent(e);
            if (e.isCancelled()) return;
            String text = String.format(e.getFormat(), player.getName(), e.getMessage());
            for (Player p : e.getRecipients()) p.sendMessage(text);
            console.sendMessage(text);
        });
    }

    // ================= console lines =================

    private void execute(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return;
        String[] w = trimmed.split("\\s+");
        String verb = w[0];
        switch (verb) {
            case "join" -> join(w);
            case "quit" -> quit(need(w, 1));
            case "console" -> {
                String cmd = rest(line, 1);
                dispatchCommand(console, cmd.startsWith("/") ? cmd.substring(1) : cmd);
            }
            case "click" -> click(need(w, 1), Integer.parseInt(need(w, 2)));
            case "dialog" -> dialog(w);
            case "hold" -> hold(w);
            case "inv" -> inv(need(w, 1));
            case "break" -> {
                StandinPlayer p = player(need(w, 1));
                pluginManager.callEvent(new BlockBreakEvent(new StandinBlock(material(need(w, 2))), p));
            }
            case "kill" -> {
                StandinPlayer p = player(need(w, 1));
                EntityType type = EntityType.valueOf(need(w, 2).toUpperCase(Locale.ROOT));
                pluginManager.callEvent(new EntityDeathEvent(new StandinEntity(type, p.getLocation(), p)));
            }
            case "die" -> {
                StandinPlayer p = player(need(w, 1));
                PlayerDeathEvent e = new PlayerDeathEvent(p, p.getName() + " died");
                pluginManager.callEvent(e);
                if (e.getDeathMessage() != null && !e.getDeathMessage().isEmpty()) broadcastMessage(e.getDeathMessage());
            }
            case "money" -> money(w);
            case "points" -> points(w);
            case "papi" -> out("[papi] " + PlaceholderAPI.setPlaceholders(getOfflinePlayer(need(w, 1)), rest(line, 2)));
            case "tab" -> tab(need(w, 1), rest(line, 2));
            case "perm" -> {
                StandinPlayer p = player(need(w, 1));
                boolean value = w.length < 4 || Boolean.parseBoolean(w[3]);
                p.setPermission(need(w, 2), value);
                note("permission " + w[2] + " = " + value + " for " + p.getName());
            }
            case "wait" -> waitSeconds(Double.parseDouble(need(w, 1)));
            default -> {
                Player p = getPlayer(verb);
                if (!(p instanceof StandinPlayer sp)) {
                    note("unknown console line: " + trimmed);
                    return;
                }
                String text = rest(line, 1);
                if (text.startsWith("/")) sp.performCommand(text.substring(1));
                else sp.chat(text);
            }
        }
    }

    private static String need(String[] w, int i) {
        if (w.length <= i) throw new IllegalArgumentException("missing argument " + i + " in: " + String.join(" ", w));
        return w[i];
    }

    /** The raw text after the first n words of line (trailing spaces kept). */
    private static String rest(String line, int n) {
        String s = line.stripLeading();
        for (int i = 0; i < n; i++) {
            int sp = s.indexOf(' ');
            if (sp < 0) return "";
            s = s.substring(sp + 1);
            if (i < n - 1) s = s.stripLeading();
        }
        return s;
    }

    private StandinPlayer player(String name) {
        if (getPlayer(name) instanceof StandinPlayer p) return p;
        throw new IllegalArgumentException(name + " is not online");
    }

    private static Material material(String name) {
        return Material.valueOf(name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", ""));
    }

    private void join(String[] w) {
        String name = need(w, 1);
        if (getPlayer(name) != null) {
            note(name + " is already online");
            return;
        }
        boolean op = false;
        int protocol = 772;
        for (int i = 2; i < w.length; i++) {
            if (w[i].equalsIgnoreCase("op")) op = true;
            else protocol = Integer.parseInt(w[i]);
        }
        UUID uuid = offlineUuid(name);
        // Only PlayerJoinEvent is fired for a joining player; on a real server
        // AsyncPlayerPreLoginEvent and PlayerLoginEvent come first.
        StandinPlayer p = new StandinPlayer(this, name, uuid, op, protocol, knownName(uuid) != null);
        online.put(uuid, p);
        synchronized (known) {
            known.entrySet().removeIf(e -> e.getValue().equals(uuid));
            known.put(name, uuid);
        }
        savePlayers();
        PlayerJoinEvent e = new PlayerJoinEvent(p, "\u00A7e" + name + " joined the game");
        pluginManager.callEvent(e);
        if (e.getJoinMessage() != null && !e.getJoinMessage().isEmpty()) broadcastMessage(e.getJoinMessage());
    }

    private void quit(String name) {
        StandinPlayer p = player(name);
        PlayerQuitEvent e = new PlayerQuitEvent(p, "\u00A7e" + p.getName() + " left the game");
        pluginManager.callEvent(e);
        online.remove(p.getUniqueId());
        p.setOnline(false);
        if (e.getQuitMessage() != null && !e.getQuitMessage().isEmpty()) broadcastMessage(e.getQuitMessage());
    }

    private void click(String name, int n) {
        StandinPlayer p = player(name);
        ClickAction a = p.getClick(n);
        if (a == null) {
            note(p.getName() + " has no clickable part #" + n);
        } else if (a.command() != null && a.command().startsWith("/")) {
            p.performCommand(a.command().substring(1));
        } else if (a.command() != null && !a.command().isEmpty() && !a.command().contains(":")) {
            p.chat(a.command());
        } else {
            note("clicking #" + n + " does nothing: " + a.command());
        }
    }

    private void dialog(String[] w) {
        StandinPlayer p = player(need(w, 1));
        Dialog d = p.getLastDialog();
        if (d == null) {
            note(p.getName() + " has not been shown a dialog");
            return;
        }
        Map<String, String> inputs = new LinkedHashMap<>();
        for (int i = 3; i < w.length; i++) {
            int eq = w[i].indexOf('=');
            if (eq < 0) throw new IllegalArgumentException("expected key=value: " + w[i]);
            inputs.put(w[i].substring(0, eq), w[i].substring(eq + 1));
        }
        try {
            DialogView.press(d, Integer.parseInt(need(w, 2)), inputs, p);
        } catch (IllegalArgumentException e) {
            note(e.getMessage());
        }
    }

    private void hold(String[] w) {
        StandinPlayer p = player(need(w, 1));
        Material m = material(need(w, 2));
        int amount = 1;
        boolean silk = false;
        for (int i = 3; i < w.length; i++) {
            if (w[i].equalsIgnoreCase("silk")) silk = true;
            else amount = Integer.parseInt(w[i]);
        }
        ItemStack item = new ItemStack(m, amount);
        if (silk) item.addUnsafeEnchantment(Enchantment.SILK_TOUCH, 1);
        p.getInventory().setItemInMainHand(item);
        note(p.getName() + " holds " + m + " x" + amount + (silk ? " (silk touch)" : ""));
    }

    private void inv(String name) {
        StandinPlayer p = player(name);
        PlayerInventory inv = p.getInventory();
        boolean any = false;
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it == null || it.getType() == Material.AIR || it.getAmount() <= 0) continue;
            any = true;
            out("[inv] " + p.getName() + " " + i + ": " + it.getType() + " x " + it.getAmount());
        }
        if (!any) out("[inv] " + p.getName() + " (empty)");
    }

    private void money(String[] w) {
        OfflinePlayer op = getOfflinePlayer(need(w, 1));
        if (!(pluginManager.getPlugin("Vault") instanceof VaultPlugin vault)) {
            note("Vault is not loaded");
            return;
        }
        StandinEconomy eco = vault.getEconomy();
        if (w.length > 2) eco.setBalance(op.getUniqueId(), Double.parseDouble(w[2]));
        out("[money] " + op.getName() + ": " + eco.getBalance(op.getUniqueId()));
    }

    private void points(String[] w) {
        OfflinePlayer op = getOfflinePlayer(need(w, 1));
        if (!(pluginManager.getPlugin("PlayerPoints") instanceof PlayerPoints pp)) {
            note("PlayerPoints is not loaded");
            return;
        }
        if (w.length > 2) pp.getAPI().set(op.getUniqueId(), Integer.parseInt(w[2]));
        out("[points] " + op.getName() + ": " + pp.getAPI().look(op.getUniqueId()));
    }

    private void tab(String name, String partial) {
        CommandSender sender = name.equalsIgnoreCase("console") ? console : player(name);
        if (partial.startsWith("/")) partial = partial.substring(1);
        String[] parts = partial.split(" ", -1);
        List<String> result;
        if (parts.length == 1) {
            Set<String> labels = new TreeSet<>();
            synchronized (commands) {
                for (Map.Entry<String, PluginCommand> e : commands.entrySet()) {
                    if (e.getKey().startsWith(parts[0].toLowerCase(Locale.ROOT)) && e.getValue().testPermissionSilent(sender)) {
                        labels.add(e.getKey());
                    }
                }
            }
            if ("say".startsWith(parts[0].toLowerCase(Locale.ROOT))) labels.add("say");
            result = new ArrayList<>(labels);
        } else {
            Command cmd = commands.get(parts[0].toLowerCase(Locale.ROOT));
            if (cmd == null) {
                result = List.of();
            } else {
                try {
                    result = cmd.tabComplete(sender, parts[0], java.util.Arrays.copyOfRange(parts, 1, parts.length));
                } catch (CommandException ex) {
                    logger.log(Level.SEVERE, ex.getMessage(), ex.getCause());
                    result = List.of();
                }
            }
        }
        out("[tab] " + (result == null || result.isEmpty() ? "(none)" : String.join(", ", result)));
    }

    /** Advances seconds*20 ticks as fast as possible, settling async work after each simulated second. */
    private void waitSeconds(double seconds) {
        long ticks = Math.round(seconds * 20);
        long runs = scheduler.getRunCount();
        long outs = outputCount();
        for (long i = 1; i <= ticks; i++) {
            scheduler.tick();
            if (i % 20 == 0 || i == ticks) {
                boolean active = scheduler.getRunCount() != runs || outputCount() != outs
                        || scheduler.isAsyncBusy() || otherThreadsBusy();
                if (active) settle(false, 30, 3000);
                runs = scheduler.getRunCount();
                outs = outputCount();
            }
        }
        nextTickAt = System.nanoTime() + TICK_NANOS;
    }
}
