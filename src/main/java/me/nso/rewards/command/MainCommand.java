/*
 * Handles the plugin's main command: it routes the first argument to sub-handlers for help,
 * reload, daily sign-in, the sign-in leaderboard, red packets, the pending-item storage box and
 * the sound toggle, and it suggests sub-commands for tab completion. Storage and leaderboard data
 * come from futures. Leaderboard replies are handed back to the platform scheduler, on the
 * player's scheduler or the global one, before anything is sent. The storage book and the
 * leaderboard both contain clickable text that runs this same command again, so their click
 * arguments must match the parsing in handleStorageClaim and handleSigninTop. The only state kept
 * between calls is the set of players whose storage claim is still being saved.
 */
package me.nso.rewards.command;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import me.nso.rewards.NsoRewardsPlugin;
import me.nso.rewards.config.ConfigManager;
import me.nso.rewards.config.PlayerDataManager;
import me.nso.rewards.database.DatabaseManager;
import me.nso.rewards.platform.PlatformScheduler;
import me.nso.rewards.platform.PlatformSchedulerFactory;
import me.nso.rewards.util.ItemUtil;
import me.nso.rewards.util.SoundUtil;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

/**
 * Serves as both the executor and the tab completer, so the sub-command names in onCommand and
 * onTabComplete have to be kept in step by hand.
 */
public class MainCommand implements CommandExecutor, TabCompleter {

    private final NsoRewardsPlugin plugin;
    private final ConfigManager configManager;
    /**
     * A private instance that receives the red-packet arguments forwarded by handleHongbao.
     */
    private final HongbaoCommand hongbaoCommand;
    /**
     * Used to move leaderboard and sound-toggle replies onto the player's scheduler or the global
     * one once their futures complete.
     */
    private final PlatformScheduler scheduler;
    /** Players whose storage claim is still being stored; a claim meanwhile is dropped. */
    private final Set<UUID> claimsInProgress = ConcurrentHashMap.newKeySet();

    public MainCommand(NsoRewardsPlugin plugin) {
        this.plugin = plugin;
        // The config manager is fetched once, so it must already exist when this command is built;
        // handleReload reloads this same instance rather than replacing it.
        this.configManager = plugin.getConfigManager();
        this.hongbaoCommand = new HongbaoCommand(plugin);
        this.scheduler = PlatformSchedulerFactory.get();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }

        // Lower-casing the first argument makes the switch case-insensitive, so "SignIn" and
        // "signin" behave the same.
        String subCommand = args[0].toLowerCase();
        switch (subCommand) {
            case "reload":
                handleReload(sender);
                break;
            case "signin":
                // "signin click" signs in, "signin top" shows the leaderboard, and plain "signin"
                // or any other second word opens the check-in GUI.
                if (args.length > 1 && args[1].equalsIgnoreCase("click")) {
                    handleSigninClick(sender, args);
                } else if (args.length > 1 && args[1].equalsIgnoreCase("top")) {
                    handleSigninTop(sender, args);
                } else {
                    handleSignin(sender);
                }
                break;
            case "checkin":
                handleCheckin(sender);
                break;
            case "hongbao":
                handleHongbao(sender, args);
                break;
            case "storage":
                handleStorage(sender, args);
                break;
            case "sound":
            case "sound-toggle":
                handleSoundToggle(sender);
                break;
            default:
                sender.sendMessage(configManager.getUnknownCommandMessage());
                break;
        }
        return true;
    }

    private void handleStorage(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(configManager.getOnlyPlayerMessage());
            return;
        }
        Player player = (Player) sender;

        // "claim" only counts when an index follows it; "storage claim" with no index falls
        // through and opens the book. The fourth argument, the hash, is optional.
        if (args.length >= 3 && args[1].equalsIgnoreCase("claim")) {
            handleStorageClaim(player, args[2], args.length >= 4 ? args[3] : null);
            return;
        }

        openStorageGUI(player);
    }

    private void openStorageGUI(Player player) {
        PlayerDataManager data = plugin.getPlayerDataManager();
        // Everything below runs in the callback of the pending-items future, once the list has
        // been loaded.
        data.getPendingItemsAsync(player.getUniqueId()).thenAccept(items -> {
            if (items.isEmpty()) {
                player.sendMessage(configManager.getMessage("storage.empty", "&7暂存箱为空。"));
                return;
            }

            // Using a book as a "GUI" with clickable claim buttons
            ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
            BookMeta meta = (BookMeta) book.getItemMeta();
            meta.setTitle("Pending Items");
            meta.setAuthor("System");
            
            TextComponent page = new TextComponent("暂存物品列表:\n\n");
            // The list is copied so that the index stored in each button refers to this snapshot's
            // order.
            List<ItemStack> pendingItems = new ArrayList<>(items);
            
            for (int i = 0; i < pendingItems.size(); i++) {
                ItemStack item = pendingItems.get(i);
                // The displayed number is one-based, while the index in the button's command is
                // zero-based.
                TextComponent itemLine = new TextComponent((i + 1) + ". ");
                itemLine.addExtra(ItemUtil.getNameComponent(item));
                itemLine.addExtra(" x" + item.getAmount() + " ");
                
                TextComponent claimButton = new TextComponent("[领取]");
                claimButton.setColor(ChatColor.GREEN);
                // The button carries the item's position in this snapshot and the item's hash.
                // handleStorageClaim re-fetches the list and claims only if the same item still
                // sits at that position.
                claimButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/nsorewards storage claim " + i + " " + item.hashCode()));
                claimButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("点击领取").create()));
                
                itemLine.addExtra(claimButton);
                itemLine.addExtra("\n");
                page.addExtra(itemLine);

                // Ten items fill a page. For example, 23 items give pages after items 10 and 20,
                // and the last 3 go onto a third page.
                if ((i + 1) % 10 == 0) {
                    meta.spigot().addPage(new BaseComponent[]{ page });
                    page = new TextComponent("");
                }
            }
            // A fresh page has no extras, which may come back as null. The check stops an empty
            // trailing page from being added when the count is an exact multiple of ten; for
            // example, 10 items give exactly one page.
            if (page.getExtra() != null && !page.getExtra().isEmpty()) {
                meta.spigot().addPage(new BaseComponent[]{ page });
            }

            book.setItemMeta(meta);
            player.openBook(book);
        });
    }

    private void handleStorageClaim(Player player, String indexStr, String hashStr) {
        try {
            // Both numbers are parsed before the player is added to claimsInProgress, so a
            // malformed argument ends in the catch block without leaving the player marked as
            // busy.
            int index = Integer.parseInt(indexStr);
            // Without a hash (typed by hand) the index claims whatever sits there.
            Integer hash = hashStr == null ? null : Integer.valueOf(hashStr);
            PlayerDataManager data = plugin.getPlayerDataManager();
            UUID uuid = player.getUniqueId();
            // A second click while the first claim is still being stored is dropped.
            if (!claimsInProgress.add(uuid)) return;
            data.getPendingItemsAsync(uuid).thenAccept(items -> {
                // An out-of-range index, or a button whose item has moved or gone, reopens the
                // book so the player sees the current list.
                if (index < 0 || index >= items.size() || (hash != null && items.get(index).hashCode() != hash)) {
                    claimsInProgress.remove(uuid);
                    player.sendMessage(configManager.getMessage("storage.invalid-index", "&c无效的物品索引。"));
                    openStorageGUI(player);
                    return;
                }

                ItemStack item = items.get(index);
                // The inventory receives a copy, so the stored stack keeps its original amount for
                // the comparison below. Only one stack is passed in, so any leftover is found
                // under key 0.
                HashMap<Integer, ItemStack> leftovers = player.getInventory().addItem(item.clone());
                CompletableFuture<Void> stored = CompletableFuture.completedFuture(null);
                
                if (leftovers.isEmpty()) {
                    // The player's message is sent right away, before the removal has finished
                    // storing.
                    stored = data.removePendingItemAsync(player.getUniqueId(), index);
                    player.sendMessage(configManager.getMessage("storage.claimed", "&a成功领取物品！"));
                } else {
                    // Not everything fit into the inventory
                    ItemStack remaining = leftovers.get(0);
                    // When nothing at all fit, storage is left untouched and stored stays an
                    // already-completed future, so the in-progress mark is cleared at once.
                    if (remaining.getAmount() == item.getAmount()) {
                        player.sendMessage(configManager.getMessage("storage.inventory-full", "&c背包已满，无法领取！"));
                    } else {
                        // A partial fit writes the remainder back to the same slot. For example,
                        // with 64 pending and room for 40, the slot is rewritten with 24.
                        stored = data.setPendingItemAsync(player.getUniqueId(), index, remaining);
                        player.sendMessage(configManager.getMessage("storage.claimed-partial", "&e部分物品领取成功，剩余物品仍在暂存箱。"));
                    }
                }
                
                // Refresh GUI once the change is stored
                stored.whenComplete((v, t) -> claimsInProgress.remove(uuid))
                    .thenCompose(v -> data.hasPendingItemsAsync(player.getUniqueId())).thenAccept(hasItems -> {
                    if (hasItems) {
                        openStorageGUI(player);
                    }
                });
            }).exceptionally(t -> {
                claimsInProgress.remove(uuid);
                return null;
            });
        } catch (NumberFormatException e) {
            // Invalid index
        }
    }

    /**
     * The reload line appears only for senders who may use it. Every other line is always sent.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(configManager.getHelpHeaderMessage());
        sender.sendMessage(configManager.getHelpHelpMessage());
        if (sender.hasPermission("nsorewards.reload")) {
            sender.sendMessage(configManager.getHelpReloadMessage());
        }
        sender.sendMessage(configManager.getHelpSigninMessage());
        sender.sendMessage(configManager.getHelpStorageMessage());
        sender.sendMessage(configManager.getHelpSoundToggleMessage());
        sender.sendMessage(configManager.getHelpHongbaoMessage());
    }

    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("nsorewards.reload")) {
            sender.sendMessage(configManager.getNoPermissionMessage());
            return;
        }
        // The config files are reloaded first, then each reward manager in turn. The success
        // message is sent only if all of these calls return without throwing.
        configManager.reloadConfigs();
        plugin.getSignInRewardManager().reload();
        plugin.getOnlineRewardManager().reload();
        plugin.getMiningRewardManager().reload();
        plugin.getKillRewardManager().reload();
        plugin.getDeathPenaltyManager().reload();
        sender.sendMessage(configManager.getReloadSuccessMessage());
    }

    private void handleSigninClick(CommandSender sender, String[] args) {
        // Handle /nsr signin click [player]
        if (args.length >= 3) {
            // Admin command to sign in for another player
            if ((sender instanceof Player) && !sender.hasPermission("nsorewards.admin")) {
                sender.sendMessage(configManager.getNoPermissionMessage());
                return;
            }
            String playerName = args[2];
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerName);
            // Any name that has never joined this server is rejected before the sign-in manager is
            // called.
            if (!offlinePlayer.hasPlayedBefore()) {
                sender.sendMessage(configManager.getMessage("signin.player-not-found", "&c玩家不存在。"));
                return;
            }
            
            // The result is read as a pair: streak at index 0 and today's rank at index 1. A
            // streak of -2 means the player had already signed in today, and 1 or more means
            // success. Any other value produces no reply.
            int[] result = plugin.getSignInRewardManager().handleSignInOffline(offlinePlayer);
            int streak = result[0];
            int rank = result[1];
            
            if (streak == -2) {
                // {player} is replaced even though the default text lacks it, so configured text
                // may include the name.
                sender.sendMessage(configManager.getMessage("signin.already-signed", "{prefix}&7该玩家今天已经签到过了！")
                    .replace("{player}", playerName));
            } else if (streak >= 1) {
                String msg = configManager.getMessage("signin.offline-success", "&a已为玩家 {player} 完成签到，连续签到 {streak} 天，今日第 {rank} 位签到。");
                sender.sendMessage(msg.replace("{player}", playerName)
                        .replace("{streak}", String.valueOf(streak))
                        .replace("{rank}", String.valueOf(rank)));
            }
        } else {
            // Player command
            if (!(sender instanceof Player)) {
                sender.sendMessage(configManager.getMessage("signin.specify-player", "&c请指定玩家: /nsr signin click <player>"));
                return;
            }
            // With no name given, the sender signs in for themselves.
            plugin.getSignInRewardManager().handleSignIn((Player) sender);
        }
    }

    private void handleSignin(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(configManager.getOnlyPlayerMessage());
            return;
        }
        // Opens the check-in GUI, whereas "checkin" below signs in directly through the same
        // manager.
        plugin.getSignInRewardManager().openCheckInGUI((Player) sender);
    }

    private void handleCheckin(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(configManager.getOnlyPlayerMessage());
            return;
        }
        plugin.getSignInRewardManager().handleSignIn((Player) sender);
    }

    /**
     * The optional third argument has the form "daysAgo:page". For example, "2:1" means two days
     * before today's sign-in date, second page (pages are zero-based).
     */
    private void handleSigninTop(CommandSender sender, String[] args) {
        int daysAgo = 0;
        int page = 0;
        if (args.length > 2) {
            try {
                String[] parts = args[2].split(":");
                // daysAgo is assigned before page is parsed. So "2:x" keeps daysAgo 2 and page 0,
                // while a bad first part leaves both at 0.
                daysAgo = Integer.parseInt(parts[0]);
                if (parts.length > 1) {
                    page = Integer.parseInt(parts[1]);
                }
            } catch (NumberFormatException ignored) {}
        }
        // The base date comes from the sign-in manager's date string, parsed as an ISO date, and
        // is not taken from the system clock.
        LocalDate targetDate = LocalDate.parse(plugin.getSignInRewardManager().getSignInDateString()).minusDays(daysAgo);
        String dateStr = targetDate.toString();
        final int pageSize = 10;
        // Effectively-final copies are made so that the lambdas below can capture them.
        int finalDaysAgo = daysAgo;
        int finalPage = page;
        // The count and the page query are started together, and thenCombine waits for both. If
        // either fails, the exceptionally branch sends the failure message instead.
        CompletableFuture<Integer> countFuture = plugin.getDatabaseManager().getSigninCountAsync(dateStr);
        CompletableFuture<List<DatabaseManager.SignInRankEntry>> entriesFuture =
            plugin.getDatabaseManager().getSigninRankingAsync(dateStr, finalPage, pageSize);
        countFuture.thenCombine(entriesFuture, SignInTopResult::new)
            .thenAccept(result -> dispatchSigninTopResult(sender, dateStr, finalDaysAgo, finalPage, pageSize, result))
            .exceptionally(throwable -> {
                dispatchSigninTopFailure(sender);
                return null;
            });
    }

    private void dispatchSigninTopResult(CommandSender sender, String dateStr, int daysAgo, int page, int pageSize,
                                         SignInTopResult result) {
        // The future may complete on another thread, so the reply is built and sent in a task run
        // by the platform scheduler.
        Runnable task = () -> sendSigninTopResult(sender, dateStr, daysAgo, page, pageSize, result.totalCount(),
            result.entries());
        if (sender instanceof Player player) {
            // A player who has logged off is skipped before scheduling. The check is repeated when
            // the task runs, because the player may leave in between.
            if (!player.isOnline()) {
                return;
            }
            scheduler.runForPlayer(player, task);
        } else {
            scheduler.runGlobal(task);
        }
    }

    private void dispatchSigninTopFailure(CommandSender sender) {
        // Routed through the scheduler just like a successful result, so senders get failure
        // replies through the same scheduler path.
        Runnable task = () -> sender.sendMessage(configManager.getMessage(
            "signin.top-load-failed",
            "&c签到排行榜加载失败，请稍后重试。"
        ));
        if (sender instanceof Player player) {
            if (!player.isOnline()) {
                return;
            }
            scheduler.runForPlayer(player, task);
        } else {
            scheduler.runGlobal(task);
        }
    }

    private void sendSigninTopResult(CommandSender sender, String dateStr, int daysAgo, int page, int pageSize,
                                     int totalCount, List<DatabaseManager.SignInRankEntry> entries) {
        // For example, 25 sign-ins with a page size of 10 give 3 pages. With zero sign-ins the
        // count is forced to 1, so the footer reads page 1 of 1.
        int totalPages = (int) Math.ceil((double) totalCount / pageSize);
        if (totalPages == 0) totalPages = 1;

        if (sender instanceof Player) {
            Player player = (Player) sender;
            if (!player.isOnline()) {
                return;
            }
            String leftArrow = ChatColor.translateAlternateColorCodes('&', configManager.getSignInTopArrowPrev());
            String rightArrow = ChatColor.translateAlternateColorCodes('&', configManager.getSignInTopArrowNext());

            TextComponent header = new TextComponent();
            TextComponent leftComp = new TextComponent(leftArrow);
            // Both arrows are always shown, but the previous-day arrow only works up to 6 days
            // back, and the next-day arrow only before today. Typing the command can still reach
            // older days. Changing the day always resets to page 0.
            if (daysAgo < 6) {
                leftComp.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/nsr signin top " + (daysAgo + 1) + ":0"));
                leftComp.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(configManager.getSignInTopHoverPrevDay())));
            }
            String titleText = ChatColor.translateAlternateColorCodes('&', configManager.getSignInTopTitle().replace("{date}", dateStr));
            TextComponent titleComp = new TextComponent(titleText);
            TextComponent rightComp = new TextComponent(rightArrow);
            if (daysAgo > 0) {
                rightComp.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/nsr signin top " + (daysAgo - 1) + ":0"));
                rightComp.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(configManager.getSignInTopHoverNextDay())));
            }
            header.addExtra(leftComp);
            header.addExtra(titleComp);
            header.addExtra(rightComp);
            player.spigot().sendMessage(header);
            sendSigninTopEntries(player, entries, page, pageSize);
            String leftFooter = ChatColor.translateAlternateColorCodes('&', configManager.getSignInTopArrowPrev());
            String rightFooter = ChatColor.translateAlternateColorCodes('&', configManager.getSignInTopArrowNext());
            String centerFooter = ChatColor.translateAlternateColorCodes('&', configManager.getSignInTopFooterText()
                    .replace("{page}", String.valueOf(page + 1)).replace("{totalPages}", String.valueOf(totalPages)));
            TextComponent footerComponent = new TextComponent();
            TextComponent footerLeft = new TextComponent(leftFooter);
            // Page arrows keep the current day. They are clickable only when there is a previous
            // page, or a next page before totalPages.
            if (page > 0) {
                footerLeft.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/nsr signin top " + daysAgo + ":" + (page - 1)));
                footerLeft.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(configManager.getSignInTopHoverPrevPage())));
            }
            TextComponent footerCenter = new TextComponent(centerFooter);
            TextComponent footerRight = new TextComponent(rightFooter);
            if (page < totalPages - 1) {
                footerRight.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/nsr signin top " + daysAgo + ":" + (page + 1)));
                footerRight.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(configManager.getSignInTopHoverNextPage())));
            }
            footerComponent.addExtra(footerLeft);
            footerComponent.addExtra(footerCenter);
            footerComponent.addExtra(footerRight);
            player.spigot().sendMessage(footerComponent);
        } else {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', configManager.getSignInTopHeaderConsole().replace("{date}", dateStr)));
            sendSigninTopEntries(sender, entries, page, pageSize);
            String leftFooter = ChatColor.translateAlternateColorCodes('&', configManager.getSignInTopArrowPrev());
            String rightFooter = ChatColor.translateAlternateColorCodes('&', configManager.getSignInTopArrowNext());
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', leftFooter + configManager.getSignInTopFooterText()
                .replace("{page}", String.valueOf(page + 1)).replace("{totalPages}", String.valueOf(totalPages)) + rightFooter));
        }
    }

    private void sendSigninTopEntries(CommandSender sender, List<DatabaseManager.SignInRankEntry> entries, int page, int pageSize) {
        // Ranks continue across pages. For example, on page 2 (zero-based) with a page size of 10,
        // the fourth entry is rank 24.
        int baseRank = page * pageSize;
        for (int i = 0; i < entries.size(); i++) {
            DatabaseManager.SignInRankEntry entry = entries.get(i);
            int rank = baseRank + i + 1;
            String entryMsg = configManager.getMessage("signin.top-entry", "&7{rank}. &f{name} &8- &e{time}")
                .replace("{rank}", String.valueOf(rank))
                .replace("{name}", entry.getName())
                .replace("{time}", entry.getFormattedTime());
            sender.sendMessage(entryMsg);
        }
    }

    /**
     * Holds the count and the page of entries, so thenCombine can pass both to one callback.
     */
    private record SignInTopResult(int totalCount, List<DatabaseManager.SignInRankEntry> entries) {}

    private void handleSoundToggle(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(configManager.getOnlyPlayerMessage());
            return;
        }
        Player player = (Player) sender;
        // The toggled state is reported back on the player's scheduler thread, and only if the
        // player is still online.
        plugin.getDatabaseManager().toggleSoundEnabledAsync(player.getUniqueId()).thenAccept(newState -> {
            // SoundUtil.playSound reads its cache first, so the new state must reach it too.
            SoundUtil.setSoundEnabled(player.getUniqueId(), newState);
            scheduler.runForPlayer(player, () -> {
                if (!player.isOnline()) return;
                if (newState) {
                    player.sendMessage(configManager.getMessage("sound.enabled", "{prefix}&7音效已开启！"));
                } else {
                    player.sendMessage(configManager.getMessage("sound.disabled", "{prefix}&c音效已关闭！"));
                }
            });
        });
    }

    /**
     * onCommand only gets here with at least one argument, so subArgs always has a valid length,
     * zero or more. The word "hongbao" is dropped and the rest is forwarded.
     */
    private void handleHongbao(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(configManager.getOnlyPlayerMessage());
            return;
        }
        String[] subArgs = new String[args.length - 1];
        if (args.length > 1) {
            System.arraycopy(args, 1, subArgs, 0, args.length - 1);
        }
        // The forwarded call passes no Command object, only the label "hongbao".
        hongbaoCommand.onCommand(sender, null, "hongbao", subArgs);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> subCommands = new ArrayList<>();
            subCommands.add("help");
            subCommands.add("signin");
            subCommands.add("hongbao");
            subCommands.add("storage");
            subCommands.add("sound");
            subCommands.add("sound-toggle");
            if (sender.hasPermission("nsorewards.reload")) {
                subCommands.add("reload");
            }
            return subCommands.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        } else if (args.length == 2 && args[0].equalsIgnoreCase("signin")) {
            List<String> signinSubs = new ArrayList<>();
            signinSubs.add("top");
            signinSubs.add("click");
            return signinSubs.stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
