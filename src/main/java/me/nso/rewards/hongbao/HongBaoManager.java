/*
 * Runs red-packet giveaways: a player fills a per-player session with type, content, amount, share
 * count, password and title, and createHongBao checks it against the "hongbao" config section,
 * takes the money, points or items from the sender, and then finalizeCreation registers the packet
 * and broadcasts it. Claims arrive either by packet id from the clickable broadcast (claimHongBao)
 * or as a chat message that exactly matches a password (tryClaimPasswordHongBao). Each claim works
 * out one share under the packet's lock, updates the remaining amount and count, and schedules the
 * payout on the right thread. An async timer, forced ends and expiry noticed during a claim all
 * remove the packet and refund what is left. The maps are concurrent because these paths run on
 * async, global, main and per-player threads.
 */
package me.nso.rewards.hongbao;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import me.nso.rewards.NsoRewardsPlugin;
import me.nso.rewards.async.AsyncTaskManager;
import me.nso.rewards.config.ConfigManager;
import me.nso.rewards.config.PlayerDataManager;
import me.nso.rewards.economy.EconomyService;
import me.nso.rewards.economy.PointsService;
import me.nso.rewards.message.MessageService;
import me.nso.rewards.platform.Platform;
import me.nso.rewards.platform.PlatformScheduler;
import me.nso.rewards.platform.PlatformSchedulerFactory;
import me.nso.rewards.util.ItemUtil;
import me.nso.rewards.util.SoundUtil;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class HongBaoManager {

    private final NsoRewardsPlugin plugin;
    private final ConfigManager configManager;
    private final EconomyService economyService;
    private final PointsService pointsService;
    private final MessageService messageService;
    private final AsyncTaskManager asyncTaskManager;
    private final PlatformScheduler scheduler;
    
    /**
     * Packets that can still be claimed, keyed by packet id. An entry leaves when its last share
     * is claimed, when it expires, or when it is forced to end; whoever removes it is the only one
     * that refunds it.
     */
    private final Map<UUID, HongBao> activeHongBaos = new ConcurrentHashMap<>();
    /**
     * Maps a password to its packet id, for PASSWORD packets only. Removals use the two-argument
     * remove, so a password that now points to a newer packet is not dropped when an older packet
     * with the same password ends.
     */
    private final Map<String, UUID> passwordMap = new ConcurrentHashMap<>();
    /**
     * Draft settings for each player, created on first access by getSession and discarded after a
     * successful creation or by removeSession.
     */
    private final Map<UUID, HongBaoSession> sessions = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds of each player's last successful creation. createHongBao compares it
     * against the "cooldown" setting, which is in seconds.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    /**
     * A string that a caller stores per player. It is cleared together with the session.
     */
    private final Map<UUID, String> inputTargets = new ConcurrentHashMap<>();
    
    private final PlayerDataManager playerDataManager;

    /**
     * Reads the player data manager from the plugin once and starts the expiration timer straight
     * away, so sweeping begins as soon as the manager exists.
     */
    public HongBaoManager(NsoRewardsPlugin plugin, ConfigManager configManager, EconomyService economyService, PointsService pointsService, MessageService messageService, AsyncTaskManager asyncTaskManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.economyService = economyService;
        this.pointsService = pointsService;
        this.messageService = messageService;
        this.asyncTaskManager = asyncTaskManager;
        this.scheduler = PlatformSchedulerFactory.get();
        this.playerDataManager = plugin.getPlayerDataManager();
        startExpirationTask();
    }

    /**
     * computeIfAbsent builds a new session from the player id only when none exists, so repeated
     * calls return the same object until removeSession.
     */
    public HongBaoSession getSession(UUID playerId) {
        return sessions.computeIfAbsent(playerId, HongBaoSession::new);
    }

    /**
     * Also clears the input target, so nothing is left behind from an abandoned draft.
     */
    public void removeSession(UUID playerId) {
        sessions.remove(playerId);
        inputTargets.remove(playerId);
    }

    public void setInputTarget(UUID playerId, String target) {
        inputTargets.put(playerId, target);
    }
    
    public String getInputTarget(UUID playerId) {
        return inputTargets.get(playerId);
    }
    
    public void removeInputTarget(UUID playerId) {
        inputTargets.remove(playerId);
    }

    /**
     * Checks run in a fixed order: type switch, content switch, cooldown, share count, amount or
     * item, then password. Each failure sends a message and returns before anything is deducted.
     * Only after every check passes is the deduction started off-thread, and the packet is created
     * only if that deduction succeeds.
     */
    public void createHongBao(Player player) {
        HongBaoSession session = getSession(player.getUniqueId());
        
        // 检查单个类型开关
        ConfigurationSection config = configManager.getConfig().getConfigurationSection("hongbao");
        // Without the section, an empty one is created in memory, so every lookup below falls back
        // to its default.
        if (config == null) config = configManager.getConfig().createSection("hongbao"); // safe fallback
        
        // A missing key defaults to true, so a type or content counts as enabled unless it is
        // explicitly set to false.
        if (!config.getBoolean("enabled-types." + session.getType().name(), true)) {
             player.sendMessage(configManager.getMessage("hongbao-error.type-disabled", "&c此类型红包未启用！"));
             return;
        }
        
        if (!config.getBoolean("enabled-contents." + session.getContent().name(), true)) {
             player.sendMessage(configManager.getMessage("hongbao-error.content-disabled", "&c此内容类型的红包未启用！"));
             return;
        }

        // 检查冷却时间
        if (cooldowns.containsKey(player.getUniqueId())) {
            // Example: with cooldown 5 the window is 5000 ms, so a player who created a packet at
            // t and tries again at t+3000 ms is refused.
            long lastTime = cooldowns.get(player.getUniqueId());
            long cooldownTime = config.getInt("cooldown", 5) * 1000L;
            if (System.currentTimeMillis() - lastTime < cooldownTime) {
                player.sendMessage(configManager.getMessage("hongbao-error.cooldown", "&c请等待冷却时间！"));
                return;
            }
        }

        // 验证个数限制
        int maxCount = config.getInt("max-count", 100);
        // With the default max-count of 100, a count of 101 is refused, and a count of 0 or below
        // is refused too.
        if (session.getCount() > maxCount) {
            player.sendMessage(configManager.getMessage("hongbao-error.max-count").replace("{max}", String.valueOf(maxCount)));
            return;
        }
        if (session.getCount() <= 0) {
            player.sendMessage(configManager.getMessage("hongbao-error.count-zero"));
            return;
        }

        // 验证金额/物品
        double minAmount = config.getDouble("min-amount", 1.0);
        double maxAmount = config.getDouble("max-amount", 10000.0);

        // The amount limits apply only to MONEY and POINTS. Because min-amount defaults to 1.0,
        // the amount-zero check below can only fire when min-amount is set to 0 or lower.
        if (session.getContent() == HongBaoContent.MONEY || session.getContent() == HongBaoContent.POINTS) {
            if (session.getAmount() < minAmount) {
                player.sendMessage(configManager.getMessage("hongbao-error.min-amount").replace("{min}", String.valueOf(minAmount)));
                return;
            }
            if (session.getAmount() > maxAmount) {
                player.sendMessage(configManager.getMessage("hongbao-error.max-amount").replace("{max}", String.valueOf(maxAmount)));
                return;
            }
            if (session.getAmount() <= 0) {
                player.sendMessage(configManager.getMessage("hongbao-error.amount-zero"));
                return;
            }
        } else if (session.getContent() == HongBaoContent.ITEM) {
            // An ITEM packet needs a real, non-air item in the session. Its size is checked later
            // against the share count.
            if (session.getItem() == null || session.getItem().getType() == Material.AIR) {
                player.sendMessage(configManager.getMessage("hongbao-error.hold-item"));
                return;
            }
        }

        // 验证口令
        if (session.getType() == HongBaoType.PASSWORD) {
            // PASSWORD packets need a non-empty password, because passwordMap uses it as the key
            // that chat messages are matched against.
            if (session.getPassword() == null || session.getPassword().isEmpty()) {
                player.sendMessage(configManager.getMessage("hongbao-error.password-empty"));
                return;
            }
        }

        // 在发送者本地立即扣除
        
        asyncTaskManager.runAsync(() -> {
            // For money, the balance check and the withdrawal run on the global scheduler.
            // finalizeCreation is queued only when the withdrawal's future reports success, so a
            // failed withdrawal creates no packet.
            if (session.getContent() == HongBaoContent.MONEY) {
                 scheduler.runGlobal(() -> {
                     // The player may leave between the async hop and this task. Returning here
                     // means no money is taken.
                     if (!player.isOnline()) return;
                     
                     if (economyService.has(player, session.getAmount())) {
                         economyService.withdraw(player, session.getAmount()).thenAccept(success -> {
                             if (success) {
                                 asyncTaskManager.runSync(() -> finalizeCreation(player, session));
                             } else {
                                 if (player.isOnline()) scheduler.runForPlayer(player, () -> player.sendMessage(configManager.getMessage("hongbao-error.balance-low")));
                             }
                         });
                     } else {
                         scheduler.runForPlayer(player, () -> player.sendMessage(configManager.getMessage("hongbao-error.balance-low")));
                     }
                 });
            } else if (session.getContent() == HongBaoContent.POINTS) {
                 // For points, the check and the deduction both run on the async thread before the
                 // creation step is queued.
                 if (pointsService.getPoints(player.getUniqueId()) >= session.getAmount()) {
                     pointsService.takePoints(player.getUniqueId(), (int)session.getAmount());
                     asyncTaskManager.runSync(() -> finalizeCreation(player, session));
                 } else {
                    scheduler.runForPlayer(player, () -> player.sendMessage(configManager.getMessage("hongbao-error.points-low")));
                 }
            } else if (session.getContent() == HongBaoContent.ITEM) {
                // Inventory ops on Folia must go through player-scheduler; on Bukkit they run on the sync thread.
                Runnable itemDeduct = () -> {
                    if (!player.isOnline()) return;

                    // The session item is checked again because time passes between validation and
                    // this task.
                    if (session.getItem() == null || session.getItem().getType() == Material.AIR) {
                         player.sendMessage(configManager.getMessage("hongbao-error.item-missing"));
                         return;
                    }
                    
                    // 检查物品数量
                    int totalItemCount = session.getItem().getAmount();
                    if (session.getCount() > totalItemCount) {
                         // 自动修正为最大可用个数，避免报错
                         session.setCount(totalItemCount);
                         player.sendMessage(configManager.getMessage("hongbao-error.count-adjusted", "&e红包个数不能大于物品数量，已自动修正为 &f{count} &7个。").replace("{count}", String.valueOf(totalItemCount)));
                    }
                    
                    // The player must still hold the full stack size. removeItem then takes that
                    // many matching items from anywhere in the inventory.
                    if (player.getInventory().containsAtLeast(session.getItem(), session.getItem().getAmount())) {
                         player.getInventory().removeItem(session.getItem());
                         asyncTaskManager.runSync(() -> finalizeCreation(player, session));
                    } else {
                         player.sendMessage(configManager.getMessage("hongbao-error.items-low"));
                    }
                };

                if (Platform.isFolia()) {
                    scheduler.runForPlayer(player, itemDeduct);
                } else {
                    asyncTaskManager.runSync(itemDeduct);
                }
            }
        });
    }

    /**
     * The packet's amount is the stack size for ITEM and the session amount otherwise. Expiration
     * defaults to 3600 s, which is 3,600,000 ms.
     */
    private void finalizeCreation(Player player, HongBaoSession session) {
        // 创建 HongBao 对象
        long duration = configManager.getConfig().getInt("hongbao.expiration-time", 3600) * 1000L;
        
        HongBao hongBao = new HongBao(
            player.getUniqueId(),
            player.getName(),
            player.getWorld().getName(),
            session.getType(),
            session.isLucky(),
            session.getContent(),
            session.getContent() == HongBaoContent.ITEM ? session.getItem().getAmount() : session.getAmount(),
            session.getItem(), // 传递实际物品
            session.getCount(),
            session.getPassword(),
            session.getTitle(),
            duration
        );

        // Registering before the broadcast means the claim link is already valid when players see
        // it.
        activeHongBaos.put(hongBao.getId(), hongBao);
        if (hongBao.getType() == HongBaoType.PASSWORD) {
            // If a second packet uses the same password, put overwrites the mapping, so that
            // password in chat reaches only the newest packet.
            passwordMap.put(hongBao.getPassword(), hongBao.getId());
        }

        // The cooldown starts only when a packet is actually created, not when an attempt fails.
        cooldowns.put(player.getUniqueId(), System.currentTimeMillis());
        broadcastHongBao(hongBao);
        // Dropping the session afterwards makes the next creation start from a fresh default
        // session.
        removeSession(player.getUniqueId());
    }
    
    /**
     * A read-only live view over the concurrent map. It can include expired packets that the timer
     * has not yet swept.
     */
    public Collection<HongBao> getActiveHongBaos() {
        return Collections.unmodifiableCollection(activeHongBaos.values());
    }
    
    public void forceExpireHongBao(UUID id, Player admin) {
        // Removing first means the refund runs at most once, even if the timer or a claim sees the
        // same packet.
        HongBao hongBao = activeHongBaos.remove(id);
        if (hongBao == null) {
            admin.sendMessage(configManager.getMessage("hongbao-error.not-exist"));
            return;
        }
        
        if (hongBao.getType() == HongBaoType.PASSWORD) {
            passwordMap.remove(hongBao.getPassword(), hongBao.getId());
        }
        
        // Refunds only if shares remain, and then only the remaining amount.
        refundHongBao(hongBao);
        admin.sendMessage(configManager.getMessage("hongbao-admin.force-end", "&a红包已强制结束并退还剩余金额/物品！"));
    }

    /**
     * Every online player gets a sound and a title. The title timings 10, 70 and 20 are in ticks,
     * about 0.5 s fade-in, 3.5 s stay and 1 s fade-out. A bad sound name is caught and logged for
     * each player instead of stopping the loop.
     */
    private void broadcastHongBao(HongBao hongBao) {
        String soundName = configManager.getConfig().getString("hongbao.send-sound", "minecraft:entity.experience_orb.pickup");
        String normalizedSound = SoundUtil.normalizeSoundName(soundName);
        
        String title = ChatColor.translateAlternateColorCodes('&', hongBao.getTitle());
        String subtitle = configManager.getMessage("hongbao-broadcast.subtitle", "&e点击聊天栏领取红包！");

        for (Player p : Bukkit.getOnlinePlayers()) {
            // Per-player notification on their own region thread.
            Runnable notifyTask = () -> {
                try {
                    p.playSound(p.getLocation(), normalizedSound, 1.0f, 1.0f);
                } catch (Exception e) {
                    plugin.getLogger().warning("Invalid sound config: " + soundName);
                }
                p.sendTitle(title, subtitle, 10, 70, 20);
            };

            if (Platform.isFolia()) {
                scheduler.runForPlayer(p, notifyTask);
            } else {
                notifyTask.run();
            }
        }
        
        // The password is announced as plain text, so players claim by typing it. Other packets
        // get a clickable component instead.
        if (hongBao.getType() == HongBaoType.PASSWORD) {
            String msg = configManager.getMessage("hongbao-broadcast.password")
                .replace("{player}", hongBao.getSenderName())
                .replace("{password}", hongBao.getPassword());
            Bukkit.broadcastMessage(msg);
        } else {
            String normalMsg = configManager.getMessage("hongbao-broadcast.normal").replace("{player}", hongBao.getSenderName());
            TextComponent message = new TextComponent(normalMsg);
            String clickText = configManager.getMessage("hongbao-broadcast.click");
            String hoverText = configManager.getMessage("hongbao-broadcast.hover");
            
            TextComponent click = new TextComponent(clickText);
            // The click runs the claim command with this packet's id, which leads to claimHongBao
            // without a password.
            click.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/nsr hongbao claim " + hongBao.getId()));
            click.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(hoverText).create()));
            message.addExtra(" ");
            message.addExtra(click);
            Bukkit.spigot().broadcast(message);
        }
    }

    /**
     * The checks before the lock are cheap early exits. The count and already-claimed checks are
     * repeated inside the lock because two claims can pass them at the same time.
     */
    public void claimHongBao(Player player, UUID hongBaoId, String passwordAttempt) {
        HongBao hongBao = activeHongBaos.get(hongBaoId);
        if (hongBao == null) {
            player.sendMessage(configManager.getMessage("hongbao-error.not-exist"));
            return;
        }

        if (hongBao.hasExpired()) {
            // Only the caller that actually removes it refunds the remainder
            if (activeHongBaos.remove(hongBaoId) != null) {
                if (hongBao.getType() == HongBaoType.PASSWORD) {
                    passwordMap.remove(hongBao.getPassword(), hongBao.getId());
                }
                refundHongBao(hongBao);
            }
            player.sendMessage(configManager.getMessage("hongbao-error.not-exist"));
            return;
        }

        // Cross-world claims are allowed unless the option is set to false. Then the claimer's
        // world must match the sender's world at creation time.
        if (!configManager.getConfig().getBoolean("hongbao.allow-cross-world", true)) {
            if (!player.getWorld().getName().equals(hongBao.getWorldName())) {
                player.sendMessage(configManager.getMessage("hongbao-error.cross-world"));
                return;
            }
        }

        if (hongBao.getRemainingCount() <= 0) {
            player.sendMessage(configManager.getMessage("hongbao-error.not-exist")); // "not exist" implies it's empty too conceptually for user
            return;
        }

        if (hongBao.isClaimed(player.getUniqueId())) {
            player.sendMessage(configManager.getMessage("hongbao-error.already-claimed"));
            return;
        }

        if (hongBao.getType() == HongBaoType.PASSWORD) {
            if (passwordAttempt == null || !passwordAttempt.equals(hongBao.getPassword())) {
                // Wrong or missing password: return silently, without a failure message.
                return;
            }
        }

        // 领取逻辑
        // 同步计数以避免竞争条件

        synchronized (hongBao) {
            // 在同步块内再次检查
            if (hongBao.getRemainingCount() <= 0) {
                 // The lock is the packet object itself, so claims on one packet run one at a time
                 // while different packets proceed in parallel.
                 player.sendMessage(configManager.getMessage("hongbao-error.not-exist"));
                 return;
            }
            if (hongBao.isClaimed(player.getUniqueId())) {
                 player.sendMessage(configManager.getMessage("hongbao-error.already-claimed"));
                 return;
            }

            double rewardAmount = 0;
            ItemStack rewardItem = null;
            
            if (hongBao.getContentType() == HongBaoContent.MONEY || hongBao.getContentType() == HongBaoContent.POINTS) {
                if (hongBao.isLucky()) {
                    // 计算幸运金额，使用随机比例
                    if (hongBao.getRemainingCount() == 1) {
                        // Giving the last share everything left makes the shares add up to the
                        // packet's total amount.
                        rewardAmount = hongBao.getRemainingAmount(); // 全部剩余
                    } else {
                        double fluctuation = configManager.getConfig().getDouble("hongbao.lucky-fluctuation", 2.0);
                        // Example: 100 left, 4 shares, fluctuation 2 gives max 50, so the draw
                        // falls in [0.01, 50). max also leaves 0.01 for each later share, and a max
                        // of 0.01 or less pays 0.01, because nextDouble needs max above 0.01.
                        double max = Math.min((hongBao.getRemainingAmount() / hongBao.getRemainingCount()) * fluctuation,
                                hongBao.getRemainingAmount() - 0.01 * (hongBao.getRemainingCount() - 1));
                        rewardAmount = max > 0.01 ? ThreadLocalRandom.current().nextDouble(0.01, max) : 0.01;
                        // 取整到2位小数
                        rewardAmount = Math.round(rewardAmount * 100.0) / 100.0;
                        if (rewardAmount < 0.01) rewardAmount = 0.01;
                    }
                } else {
                    // Even split without rounding. For example, 100 over 3 shares pays 33.333…
                    // each time, and the last share takes the rest.
                    rewardAmount = hongBao.getRemainingCount() == 1 ? hongBao.getRemainingAmount() : hongBao.getTotalAmount() / hongBao.getTotalCount();
                }
                // Points are paid in whole numbers, so a share takes from the rest only what it pays.
                if (hongBao.getContentType() == HongBaoContent.POINTS) rewardAmount = Math.floor(rewardAmount);
                
                // The remaining amount goes down by exactly what is paid, after rounding or
                // flooring.
                hongBao.decreaseRemainingAmount(rewardAmount);
            } else if (hongBao.getContentType() == HongBaoContent.ITEM) {
                // 复制物品
                rewardItem = hongBao.getItemStack().clone();
                // 计算数量
                int count = 0;
                if (hongBao.isLucky()) {
                     if (hongBao.getRemainingCount() == 1) {
                         count = (int) hongBao.getRemainingAmount(); // 剩余全部
                     } else {
                         double fluctuation = configManager.getConfig().getDouble("hongbao.lucky-fluctuation", 2.0);
                         // Example: 10 items over 4 shares with fluctuation 2 gives (int)(2.5 × 2)
                         // = 5, then min(5, 10 − 3) = 5, so nextInt(1, 6) draws 1 to 5 items.
                         int max = (int)((hongBao.getRemainingAmount() / hongBao.getRemainingCount()) * fluctuation);
                         // Leaves at least one item for each later share.
                         max = Math.min(max, (int) hongBao.getRemainingAmount() - (hongBao.getRemainingCount() - 1));
                         if (max < 1) max = 1;
                         count = ThreadLocalRandom.current().nextInt(1, max + 1);
                     }
                } else {
                     // The last share takes the rest, e.g. 10 items over 3 shares pays 3, 3 and 4.
                     count = hongBao.getRemainingCount() == 1 ? (int) hongBao.getRemainingAmount() : (int)(hongBao.getTotalAmount() / hongBao.getTotalCount());
                }
                
                // These clamps keep every share at one item or more and never above what remains.
                if (count < 1) count = 1; // 确保至少1个
                if (count > hongBao.getRemainingAmount()) {
                    count = (int) hongBao.getRemainingAmount(); // 剩余数量不足时领取剩余全部
                }
                
                hongBao.decreaseRemainingAmount(count);
                // rewardItem is a clone, so setting its amount leaves the packet's stored stack
                // unchanged for later shares and refunds.
                rewardItem.setAmount(count);
            }
            
            // Both updates happen inside the lock, so the next claimer's re-check sees this claim.
            hongBao.decrementCount();
            hongBao.addClaimedPlayer(player.getUniqueId());

            // 发放奖励：Bukkit 在主线程，Folia 在玩家线程
            
            double finalRewardAmount = rewardAmount;
            // Copied into effectively final locals so the payout lambda can use them after the
            // lock is released.
            ItemStack finalRewardItem = rewardItem;

            // Pays the claimer, then optionally tells every online player. Items that do not fit
            // in the inventory are queued as pending items that the player collects through the
            // storage command.
            Runnable giveRewardTask = () -> {
                if (hongBao.getContentType() == HongBaoContent.MONEY) {
                    economyService.deposit(player, finalRewardAmount);
                } else if (hongBao.getContentType() == HongBaoContent.POINTS) {
                    pointsService.givePoints(player.getUniqueId(), (int) finalRewardAmount);
                } else if (hongBao.getContentType() == HongBaoContent.ITEM) {
                    HashMap<Integer, ItemStack> leftovers = player.getInventory().addItem(finalRewardItem);
                    if (!leftovers.isEmpty()) {
                    	for (ItemStack item : leftovers.values()) {
                    		 playerDataManager.addPendingItemAsync(player.getUniqueId(), item);
                    	}
                        player.sendMessage(configManager.getMessage("storage.stored", "&e背包已满，物品已存入暂存箱，请输入 &f/nsr storage &e领取！"));
                    }
                }

                // For each viewer, {player} and {sender} become the "you" text when the viewer is
                // the claimer or the sender.
                if (configManager.getConfig().getBoolean("hongbao.broadcast-claim.enabled", true)) {
                    String amountStr = "";
                    String typeStr = ""; 
                    boolean isItem = false;
                    
                    if (hongBao.getContentType() == HongBaoContent.MONEY) {
                        // Money is shown with two decimals, so an even share of 33.333… appears as
                        // "33.33".
                        amountStr = String.format("%.2f", finalRewardAmount);
                        typeStr = configManager.getMessage("hongbao-success.money-name");
                    } else if (hongBao.getContentType() == HongBaoContent.POINTS) {
                        amountStr = String.valueOf((int)finalRewardAmount);
                        typeStr = configManager.getMessage("hongbao-success.points-name");
                    } else if (hongBao.getContentType() == HongBaoContent.ITEM) {
                        amountStr = String.valueOf(finalRewardItem.getAmount());
                        isItem = true;
                    }
                    
                    String senderName = hongBao.getSenderName();
                    String youStr = configManager.getMessage("hongbao-success.you");
                    String msgTemplate = configManager.getMessage("hongbao-success.broadcast-claim");
                    
                    // Broadcast to all online players
                    // Use player.getName() so everyone knows WHICH player claimed it, but use "You" for self.
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        String displayPlayer = p.getUniqueId().equals(player.getUniqueId()) ? youStr : player.getName();
                        String displaySender = p.getUniqueId().equals(hongBao.getSenderId()) ? youStr : senderName;
                        
                        String msg = msgTemplate
                                .replace("{player}", displayPlayer)
                                .replace("{sender}", displaySender)
                                .replace("{amount}", amountStr);
                        
                        if (isItem) {
                            // For items, the text is split at {type}, and the item name component
                            // from ItemUtil is inserted there. The 6 skips the six characters of
                            // "{type}".
                            int typeIdx = msg.indexOf("{type}");
                            if (typeIdx != -1) {
                                String before = msg.substring(0, typeIdx);
                                String after = msg.substring(typeIdx + 6);
                                
                                TextComponent comp = new TextComponent(TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', before)));
                                comp.addExtra(ItemUtil.getNameComponent(finalRewardItem));
                                comp.addExtra(new TextComponent(TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', after))));
                                if (Platform.isFolia()) {
                                    scheduler.runForPlayer(p, () -> p.spigot().sendMessage(comp));
                                } else {
                                    p.spigot().sendMessage(comp);
                                }
                            } else {
                                // This branch is for item templates without {type}. typeStr is
                                // empty for items, so the replace has no visible effect.
                                String finalMsg = ChatColor.translateAlternateColorCodes('&', msg.replace("{type}", typeStr));
                                if (Platform.isFolia()) {
                                    scheduler.runForPlayer(p, () -> p.sendMessage(finalMsg));
                                } else {
                                    p.sendMessage(finalMsg);
                                }
                            }
                        } else {
                            String finalMsg = ChatColor.translateAlternateColorCodes('&', msg.replace("{type}", typeStr));
                            if (Platform.isFolia()) {
                                scheduler.runForPlayer(p, () -> p.sendMessage(finalMsg));
                            } else {
                                p.sendMessage(finalMsg);
                            }
                        }
                    }
                }
            };

            // The payout is queued, not run, so it happens after this lock is released and after
            // the counters have already been updated.
            if (Platform.isFolia()) {
                scheduler.runForPlayer(player, giveRewardTask);
            } else {
                asyncTaskManager.runSync(giveRewardTask);
            }

            // The last share removes the packet here, so the timer never refunds a fully claimed
            // packet. The sender is told only if online.
            if (hongBao.getRemainingCount() == 0) {
                activeHongBaos.remove(hongBao.getId());
                if (hongBao.getType() == HongBaoType.PASSWORD) {
                    passwordMap.remove(hongBao.getPassword(), hongBao.getId());
                }

                Player sender = Bukkit.getPlayer(hongBao.getSenderId());
                if (sender != null) {
                    sender.sendMessage(configManager.getMessage("hongbao-success.sender-finished"));
                }
            }
        }
    }

    /**
     * The whole chat message must match a password exactly, including case. Any other message does
     * nothing.
     */
    public void tryClaimPasswordHongBao(Player player, String message) {
        // 通过口令映射精确匹配 message
        if (passwordMap.containsKey(message)) {
            UUID hongBaoId = passwordMap.get(message);
            claimHongBao(player, hongBaoId, message);
        }
    }
    
    /**
     * 1200 ticks is 60 s at 20 ticks per second, and the first sweep waits one full period. The
     * iterator over the concurrent map is weakly consistent, so creations and claims on other
     * threads do not make it throw.
     */
    private void startExpirationTask() {
        // 使用 PlatformScheduler 兼容 Folia 和 Bukkit
        // Runs every 60 seconds (1200 ticks). Run async to avoid blocking region threads on expensive checks.
        scheduler.runAsyncTimer(() -> {
            Iterator<Map.Entry<UUID, HongBao>> it = activeHongBaos.entrySet().iterator();
            while (it.hasNext()) {
                HongBao hongBao = it.next().getValue();
                if (hongBao.hasExpired()) {
                    // If expired but has balance, refund

                    // Remove from map and password map regardless
                    it.remove();
                    if (hongBao.getType() == HongBaoType.PASSWORD) {
                        passwordMap.remove(hongBao.getPassword(), hongBao.getId());
                    }

                    refundHongBao(hongBao);
                } else if (hongBao.getRemainingCount() == 0) {
                    // 已领完的红包在领取时移除
                }
            }
        }, 1200L, 1200L);
    }

    /**
     * A packet with no shares left refunds nothing. Money goes to the offline-player handle, so it
     * reaches senders who are offline. Points are credited by id. Items go to the inventory if the
     * sender is online and to pending storage otherwise.
     */
    private void refundHongBao(HongBao hongBao) {
        // Refund logic
        if (hongBao.getRemainingCount() > 0) {
            Runnable refundTask = () -> {
                Player sender = Bukkit.getPlayer(hongBao.getSenderId());

                if (hongBao.getContentType() == HongBaoContent.MONEY) {
                    economyService.deposit(Bukkit.getOfflinePlayer(hongBao.getSenderId()), hongBao.getRemainingAmount());
                    if (sender != null) {
                        sender.sendMessage(configManager.getMessage("hongbao-success.refund-money", "&e红包过期，金额已退还！"));
                    }
                } else if (hongBao.getContentType() == HongBaoContent.POINTS) {
                    pointsService.givePoints(hongBao.getSenderId(), (int) hongBao.getRemainingAmount());
                    if (sender != null) {
                        sender.sendMessage(configManager.getMessage("hongbao-success.refund-points", "&e红包过期，积分已退还！"));
                    }
                } else if (hongBao.getContentType() == HongBaoContent.ITEM) {
                    ItemStack item = hongBao.getItemStack().clone();
                    // Example: a 64-item packet after claims of 20 in total refunds a stack of 44.
                    item.setAmount((int) hongBao.getRemainingAmount());

                    if (sender != null) {
                        HashMap<Integer, ItemStack> leftovers = sender.getInventory().addItem(item);
                        if (!leftovers.isEmpty()) {
                            for (ItemStack leftover : leftovers.values()) {
                                playerDataManager.addPendingItemAsync(hongBao.getSenderId(), leftover);
                            }
                            sender.sendMessage(configManager.getMessage("storage.stored", "&e背包已满，物品已存入暂存箱，请输入 &f/nsr storage &e领取！"));
                        }
                        sender.sendMessage(configManager.getMessage("hongbao-success.refund-item", "&e红包过期，物品已退还！"));
                    } else {
                        playerDataManager.addPendingItemAsync(hongBao.getSenderId(), item);
                    }
                }
            };

            // On Folia the refund runs on the sender's own thread when they are online and on the
            // global scheduler otherwise. On Bukkit it always runs on the main thread.
            if (Platform.isFolia()) {
                Player onlineSender = Bukkit.getPlayer(hongBao.getSenderId());
                if (onlineSender != null) {
                    scheduler.runForPlayer(onlineSender, refundTask);
                } else {
                    scheduler.runGlobal(refundTask);
                }
            } else {
                // Sync operations on Bukkit
                 asyncTaskManager.runSync(refundTask);
            }
        }
    }

    /**
     * Counts packets still in the map, which can include expired ones that the timer has not swept
     * yet.
     */
    public int getActiveHongBaoCount() {
        return activeHongBaos.size();
    }
}
