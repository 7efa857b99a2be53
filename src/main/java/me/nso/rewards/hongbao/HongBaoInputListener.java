/*
 * Captures the next chat message from a player whom the manager has marked as waiting for input,
 * and uses it as the value for that field of the player's session instead of broadcasting it. The
 * target names the field: password and title take the text as typed, while other targets must
 * parse as a non-negative number. A valid value clears the target and reopens the GUI through the
 * platform scheduler. An invalid one keeps the target, so the player's next message is tried
 * again. Sending exactly "C" clears the target without reopening anything.
 */
package me.nso.rewards.hongbao;

import me.nso.rewards.NsoRewardsPlugin;
import me.nso.rewards.config.ConfigManager;
import me.nso.rewards.platform.Platform;
import me.nso.rewards.platform.PlatformScheduler;
import me.nso.rewards.platform.PlatformSchedulerFactory;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class HongBaoInputListener implements Listener {
    private final NsoRewardsPlugin plugin;
    private final HongBaoManager manager;
    private final ConfigManager configManager;
    private final HongBaoGUI gui;
    private final PlatformScheduler scheduler;

    public HongBaoInputListener(NsoRewardsPlugin plugin) {
        this.plugin = plugin;
        this.manager = plugin.getHongBaoManager();
        this.configManager = plugin.getConfigManager();
        // This listener uses its own GUI instance to reopen the screen after input.
        this.gui = new HongBaoGUI(plugin);
        this.scheduler = PlatformSchedulerFactory.get();
    }

    /**
     * LOWEST priority makes this one of the first handlers to run, so the message is cancelled
     * before later handlers see it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        String target = manager.getInputTarget(player.getUniqueId());
        // Players without a pending target chat normally.
        if (target == null) return;

        // Any message from a waiting player is cancelled, including invalid ones and the cancel
        // word.
        event.setCancelled(true);
        String message = event.getMessage();

        // 取消输入，不重新打开界面
        if (message.equals("C")) {
            manager.removeInputTarget(player.getUniqueId());
            return;
        }

        // 处理口令输入
        if (target.equals("password")) {
            HongBaoSession session = manager.getSession(player.getUniqueId());
            // Any text is accepted as the password, including spaces.
            session.setPassword(message);
            manager.removeInputTarget(player.getUniqueId());
            openGui(player);
            return;
        }

        // 处理标题输入
        if (target.equals("title")) {
            HongBaoSession session = manager.getSession(player.getUniqueId());
            session.setTitle(message);
            manager.removeInputTarget(player.getUniqueId());
            openGui(player);
            return;
        }

        // 处理数字输入
        try {
            double value = Double.parseDouble(message);
            // A negative number keeps the target and sends the invalid message, for example "-5".
            if (value < 0) {
                player.sendMessage(configManager.getMessage("hongbao-input.invalid"));
                return;
            }

            HongBaoSession session = manager.getSession(player.getUniqueId());
            if (target.equals("amount")) {
                session.setAmount(value);
            } else if (target.equals("count")) {
                // The cast drops the fraction, so 3.9 sets a count of 3.
                session.setCount((int) value);
            }

            manager.removeInputTarget(player.getUniqueId());
            openGui(player);

        } catch (NumberFormatException e) {
            player.sendMessage(configManager.getMessage("hongbao-input.invalid"));
        }
    }

    private void openGui(Player player) {
        // Chat events can arrive off the main thread, so the GUI is opened through the scheduler:
        // on the player's own scheduler under Folia, and on the global one elsewhere.
        if (Platform.isFolia()) {
            scheduler.runForPlayer(player, () -> gui.open(player));
        } else {
            scheduler.runGlobal(() -> gui.open(player));
        }
    }
}
