package me.nso.rewards.listener;

import me.nso.rewards.NsoRewardsPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Typing a password red packet's password in chat claims it. Chat taken by HongBaoInputListener is
 * cancelled there at LOWEST, so cancelled events are ignored here.
 */
public class HongBaoListener implements Listener {

    private final NsoRewardsPlugin plugin;

    public HongBaoListener(NsoRewardsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        // Runs on the chat thread. The manager locks the packet itself and pays out on the main
        // thread (or the player's region on Folia). The chat line is still shown, as a typed
        // password normally is.
        plugin.getHongBaoManager().tryClaimPasswordHongBao(event.getPlayer(), event.getMessage());
    }
}
