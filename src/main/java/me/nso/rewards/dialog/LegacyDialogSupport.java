/*
 * Implements DialogSupport for servers without dialog support: isSupported and show always return
 * false, show first logs a fine-level message, and close does nothing.
 */
package me.nso.rewards.dialog;

import me.nso.rewards.NsoRewardsPlugin;

import org.bukkit.entity.Player;

/**
 * 旧版本兼容实现：当不支持 Dialog API 时，返回 false 并记录 fine 日志。
 */
public class LegacyDialogSupport implements DialogSupport {

    private final NsoRewardsPlugin plugin;

    public LegacyDialogSupport(NsoRewardsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean show(Player player, DialogGui gui) {
        // A null plugin only skips the log line; show still returns false.
        if (plugin != null) {
            plugin.getLogger().fine("Dialog API 不可用（当前服务端非 Paper 1.21.7+），回退至 BookUI");
        }
        return false;
    }

    @Override
    public void close(Player player) {
        // no-op for legacy
    }
}
