package me.nso.rewards.listener;

import me.nso.rewards.NsoRewardsPlugin;

import org.bukkit.event.Listener;

/**
 * Registered only when dialogs are supported. It handles no event: dialog button clicks reach their
 * handlers through the click callbacks that PaperDialogSupport attaches to each button, and no
 * dialog state is kept per player that would need dropping on quit.
 */
public class DialogClickListener implements Listener {

    private final NsoRewardsPlugin plugin;

    public DialogClickListener(NsoRewardsPlugin plugin) {
        // Built before the config and managers exist, so nothing is read from the plugin here.
        this.plugin = plugin;
    }
}
