// Stand-in host: an online player; everything they receive is printed as "[name] text".
package standin;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import io.papermc.paper.dialog.Dialog;
import net.kyori.adventure.dialog.DialogLike;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;

import standin.dialog.DialogView;
import standin.inventory.SimplePlayerInventory;

public class StandinPlayer implements Player {
    private final StandinServer server;
    private final String name;
    private final UUID uuid;
    private final boolean playedBefore;
    private final int protocol;
    private final boolean op;
    private volatile boolean online = true;
    private final Map<String, Boolean> attachments = new ConcurrentHashMap<>();
    private final PlayerInventory inventory = new SimplePlayerInventory();
    private final Map<Integer, ClickAction> clicks = new ConcurrentHashMap<>();
    private final AtomicInteger clickCounter = new AtomicInteger();
    private volatile Dialog lastDialog;
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            print(TextRender.bungee(components, StandinPlayer.this::addClick));
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = TextRender.bungee(components, StandinPlayer.this::addClick);
            print(position == ChatMessageType.ACTION_BAR ? "(actionbar) " + text : text);
        }
    };

    StandinPlayer(StandinServer server, String name, UUID uuid, boolean op, int protocol, boolean playedBefore) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.op = op;
        this.protocol = protocol;
        this.playedBefore = playedBefore;
    }

    // ---- printing and clicks ----

    private void print(String text) {
        for (String line : TextRender.lines(text)) StandinServer.out("[" + name + "] " + line);
    }

    /** Remembers a clickable part and returns its number. */
    Integer addClick(ClickAction action) {
        int n = clickCounter.incrementAndGet();
        clicks.put(n, action);
        return n;
    }

    ClickAction getClick(int n) { return clicks.get(n); }

    /** The dialog shown to this player, or null when none is shown or it was closed. */
    public Dialog getLastDialog() { return lastDialog; }

    public int getProtocol() { return protocol; }

    void setOnline(boolean online) { this.online = online; }

    void setPermission(String permission, boolean value) { attachments.put(permission.toLowerCase(), value); }

    // ---- messages (Bukkit) ----

    @Override public void sendMessage(String message) { if (message != null) print(TextRender.plain(message)); }
    @Override public Spigot spigot() { return spigot; }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        print("(title) " + TextRender.plain(title) + " / " + TextRender.plain(subtitle));
    }

    /**
     * Location, volume and pitch are ignored and only the sound name is printed, where Bukkit
     * plays the sound to the player.
     */
    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        print("(sound) " + soundName(sound));
    }

    private static String soundName(String sound) {
        return sound != null && sound.startsWith("minecraft:") ? sound.substring("minecraft:".length()) : sound;
    }

    @Override
    public void openBook(ItemStack book) {
        if (book == null || !(book.getItemMeta() instanceof BookMeta meta)) return;
        List<BaseComponent[]> pages = meta.spigot().getPages();
        for (int i = 0; i < pages.size(); i++) {
            print("(book) page " + (i + 1) + ":");
            print(TextRender.bungee(pages.get(i), this::addClick));
        }
    }

    // ---- adventure Audience ----

    @Override
    public void showDialog(DialogLike dialog) {
        if (!(dialog instanceof Dialog d)) throw new IllegalArgumentException("not a dialog: " + dialog);
        lastDialog = d;
        for (String line : DialogView.render(d)) print(line);
    }

    // ---- commands and permissions ----

    @Override
    public boolean performCommand(String command) {
        if (command.startsWith("/")) command = command.substring(1);
        return server.dispatchCommand(this, command);
    }

    /** Says something in chat (or runs it, if it starts with "/"). */
    public void chat(String message) { server.chat(this, message); }

    @Override
    public boolean hasPermission(String permission) {
        // A null permission counts as granted in this stub, while Bukkit rejects a null permission
        // name with an exception.
        if (permission == null) return true;
        Boolean set = attachments.get(permission.toLowerCase());
        if (set != null) return set;
        return server.permissionDefault(permission, op);
    }

    // ---- identity and world ----

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    /**
     * Always null in this stub, where Bukkit returns the player's last killer when there is one.
     */
    @Override public Player getKiller() { return null; }
    @Override public EntityType getType() { return EntityType.PLAYER; }
    @Override public World getWorld() { return server.getWorlds().get(0); }
    /**
     * A fixed point (0, 64, 0) in the first world, where Bukkit gives the player's current
     * position.
     */
    @Override public Location getLocation() { return new Location(getWorld(), 0, 64, 0); }
    @Override public PlayerInventory getInventory() { return inventory; }
    /**
     * Only forgets the last dialog, where Bukkit closes the player's open inventory view.
     */
    @Override public void closeInventory() { lastDialog = null; }

    @Override public String toString() { return "StandinPlayer{name=" + name + "}"; }
}
