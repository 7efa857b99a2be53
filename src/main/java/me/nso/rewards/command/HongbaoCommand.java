/*
 * Runs the player-facing hongbao subcommands: no arguments opens the GUI, and claim, send, list,
 * end and set act through HongBaoManager. Each player has a draft HongBaoSession kept by the
 * manager under their UUID. The set branch edits that draft and then reopens the GUI, and send
 * builds a hongbao from it. An "input" value hands the field over to chat input through
 * setInputTarget and closes the inventory. Clickable buttons in the list output run the claim and
 * end branches of this same executor, and tab completion offers the same words.
 */
package me.nso.rewards.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import me.nso.rewards.NsoRewardsPlugin;
import me.nso.rewards.config.ConfigManager;
import me.nso.rewards.hongbao.HongBao;
import me.nso.rewards.hongbao.HongBaoContent;
import me.nso.rewards.hongbao.HongBaoGUI;
import me.nso.rewards.hongbao.HongBaoManager;
import me.nso.rewards.hongbao.HongBaoSession;
import me.nso.rewards.hongbao.HongBaoType;
import me.nso.rewards.util.ItemUtil;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class HongbaoCommand implements CommandExecutor, TabCompleter {

    private final NsoRewardsPlugin plugin;
    private final HongBaoManager manager;
    private final HongBaoGUI gui;
    private final ConfigManager configManager;

    public HongbaoCommand(NsoRewardsPlugin plugin) {
        this.plugin = plugin;
        this.manager = plugin.getHongBaoManager();
        // One HongBaoGUI instance per executor serves every open call below, so the GUI is built
        // with the same plugin as the manager and config.
        this.gui = new HongBaoGUI(plugin);
        this.configManager = plugin.getConfigManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every branch needs a Player, for the session keyed by UUID, the inventory or the chat
        // components, so console senders stop here.
        if (!(sender instanceof Player)) {
            sender.sendMessage(configManager.getMessage("general.only-player", "&c只有玩家可以使用此命令！"));
            return true;
        }

        Player player = (Player) sender;

        if (args.length == 0) {
            gui.open(player);
            return true;
        }

        // The list's [领取] button runs this branch with hb.getId(). A missing id returns without
        // any message, and returning true keeps Bukkit from printing the usage text.
        if (args[0].equalsIgnoreCase("claim")) {
            if (args.length < 2) return true;
            try {
                UUID id = UUID.fromString(args[1]);
                manager.claimHongBao(player, id, null);
            } catch (IllegalArgumentException e) {
                // Ignore invalid UUID
            }
            return true;
        }

        if (args[0].equalsIgnoreCase("send")) {
            HongBaoSession s = manager.getSession(player.getUniqueId());
            
            // For ITEM content, the main-hand stack is cloned into the session at send time. An
            // empty or AIR hand leaves whatever item the session already held.
            if (s.getContent() == HongBaoContent.ITEM) {
                ItemStack hand = player.getInventory().getItemInMainHand();
                if (hand != null && hand.getType() != Material.AIR) {
                    s.setItem(hand.clone());
                }
            }
            
            manager.createHongBao(player);
            // Closes the GUI the player clicked send from, after the manager has built the
            // hongbao.
            player.closeInventory();
            return true;
        }

        if (args[0].equalsIgnoreCase("list")) {
            player.sendMessage(configManager.getMessage("hongbao-list.header", "&8&m--------&c 活动红包列表 &8&m--------"));
            if (manager.getActiveHongBaos().isEmpty()) {
                player.sendMessage(configManager.getMessage("hongbao-list.empty", "&7当前没有活动的红包。"));
            } else {
                // The permission is read once before the loop and decides, for every row, whether
                // an [结束] button is added.
                boolean isAdmin = player.hasPermission("nsorewards.admin");
                
                for (HongBao hb : manager.getActiveHongBaos()) {
                    // Create a hoverable TextComponent for the whole line
                    TextComponent message = new TextComponent();
                    
                    String typeName = hb.getType() == HongBaoType.PASSWORD ? "口令" : "普通";
                    String luckyTag = hb.isLucky() ? "拼手气" : "";
                    
                    // A lucky password hongbao from Steve with 3 of 5 left becomes " [口令拼手气] Steve
                    // - 剩余: 3/5个", with its & color codes still untranslated at this point.
                    String text = String.format(" &8[&e%s%s&8] &f%s &7- &6剩余: %d/%d个", 
                        typeName, luckyTag, hb.getSenderName(), hb.getRemainingCount(), hb.getTotalCount());
                        
                    // The & codes are turned into § codes before the text is set, so the whole
                    // line shows in color.
                    message.setText(ChatColor.translateAlternateColorCodes('&', text));
                    
                    // Use ComponentBuilder for rich hover text
                    ComponentBuilder hoverBuilder = new ComponentBuilder("");
                    hoverBuilder.append("ID: " + hb.getId() + "\n").color(net.md_5.bungee.api.ChatColor.GRAY);
                    hoverBuilder.append("标题: ").color(net.md_5.bungee.api.ChatColor.GRAY);
                    // A title may carry & color codes. fromLegacyText splits it into colored
                    // components, so the hover shows those colors and not raw codes.
                    for (BaseComponent c : TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', hb.getTitle()))) {
                        hoverBuilder.append(c);
                    }
                    // The reset stops the title's last color from carrying into the lines that
                    // follow.
                    hoverBuilder.append("\n").reset();

                    if (hb.getContentType() == HongBaoContent.MONEY) {
                        // The remaining amount is shown with two decimals, so 12.5 shows as
                        // "12.50".
                        hoverBuilder.append("剩余金额: " + String.format("%.2f", hb.getRemainingAmount()) + "\n").color(net.md_5.bungee.api.ChatColor.GRAY);
                    } else if (hb.getContentType() == HongBaoContent.ITEM) {
                        hoverBuilder.append("物品: ").color(net.md_5.bungee.api.ChatColor.GRAY);
                        hoverBuilder.append(ItemUtil.getNameComponent(hb.getItemStack()));
                        hoverBuilder.append("\n").reset();
                    }
                    
                    // The time left is in milliseconds, and integer division truncates it to
                    // seconds, so 90500 ms shows as 90. Once expiration has passed, diff is
                    // negative and so is the shown value.
                    long diff = hb.getExpirationTime() - System.currentTimeMillis();
                    long seconds = diff / 1000;
                    hoverBuilder.append("过期时间: " + seconds + "秒").color(net.md_5.bungee.api.ChatColor.GRAY);
                    
                    message.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hoverBuilder.create()));
                    
                    // Only add [领取] button if NOT Password type
                    if (hb.getType() != HongBaoType.PASSWORD) {
                        TextComponent claimBtn = new TextComponent(" [领取]");
                        claimBtn.setColor(net.md_5.bungee.api.ChatColor.GREEN);
                        claimBtn.setBold(true);
                        // The click runs "/nsr hongbao claim <id>", which reaches the claim branch
                        // above with this hongbao's UUID.
                        claimBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/nsr hongbao claim " + hb.getId()));
                        claimBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(configManager.getMessage("hongbao-list.claim-hover", "&a点击领取此红包")).create()));
                        message.addExtra(claimBtn);
                    }
                    
                    if (isAdmin) {
                        TextComponent endBtn = new TextComponent(" [结束]");
                        endBtn.setColor(net.md_5.bungee.api.ChatColor.RED);
                        endBtn.setBold(true);
                        // The click runs the end branch, which checks nsorewards.admin again
                        // itself. A message kept in chat therefore still needs the permission when
                        // clicked.
                        endBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/nsr hongbao end " + hb.getId()));
                        endBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(configManager.getMessage("hongbao-list.end-hover", "&c强制结束此红包")).create()));
                        message.addExtra(endBtn);
                    }
                    
                    // player.spigot().sendMessage is used because it carries the hover and click
                    // events, while the String sendMessage takes only text.
                    player.spigot().sendMessage(message);
                }
            }
            return true;
        }
        
        // Unlike claim, every failure here tells the player why: no permission, missing id, or a
        // string UUID.fromString rejects.
        if (args[0].equalsIgnoreCase("end")) {
            if (!player.hasPermission("nsorewards.admin")) {
                player.sendMessage(configManager.getNoPermissionMessage());
                return true;
            }
            if (args.length < 2) {
                player.sendMessage(configManager.getMessage("hongbao-admin.usage-end", "&c用法: /nsr hongbao end <id>"));
                return true;
            }
            try {
                UUID id = UUID.fromString(args[1]);
                manager.forceExpireHongBao(id, player);
            } catch (IllegalArgumentException e) {
                player.sendMessage(configManager.getMessage("hongbao-error.invalid-id", "&c无效的红包ID！"));
            }
            return true;
        }

        if (args[0].equalsIgnoreCase("set")) {
            // set needs both a key and a value. Fewer arguments return without reopening the GUI.
            if (args.length < 3) return true;
            
            HongBaoSession s = manager.getSession(player.getUniqueId());
            String type = args[1];
            String value = args[2];
            
            // Keys match case-sensitively here, while tab completion lowercases args[1]. An
            // unknown key changes nothing and still reopens the GUI.
            switch (type) {
                case "type":
                    if (value.equals("next")) {
                        // Cycles through HongBaoType in declaration order, and the modulo wraps
                        // the last one to the first. For example, with three constants, ordinal 2
                        // gives (2+1)%3 = 0.
                        int next = (s.getType().ordinal() + 1) % HongBaoType.values().length;
                        s.setType(HongBaoType.values()[next]);
                    }
                    break;
                case "lucky":
                    if (value.equals("toggle")) s.toggleLucky();
                    break;
                case "content":
                    try {
                        // A value naming a constant, in any case, is set directly. Any other value
                        // makes valueOf throw, and the catch then cycles only for "next" and
                        // leaves the content as it was otherwise.
                        HongBaoContent newContent = HongBaoContent.valueOf(value.toUpperCase());
                        s.setContent(newContent);
                    } catch (IllegalArgumentException e) {
                        if (value.equals("next")) {
                            int next = (s.getContent().ordinal() + 1) % HongBaoContent.values().length;
                            s.setContent(HongBaoContent.values()[next]);
                        } 
                    }
                    break;
                case "amount":
                    handleAmount(player, s, value);
                    // With "input" the helper has closed the inventory for chat entry, so
                    // returning here keeps gui.open below from reopening it.
                    if (value.equals("input")) return true;
                    break;
                case "count":
                    handleCount(player, s, value);
                    if (value.equals("input")) return true;
                    break;
                // Nothing changes for "item" here. The item is read from the main hand when send
                // runs, and the GUI is simply reopened.
                case "item":
                    break;
                case "password":
                    if (value.equals("input")) {
                        manager.setInputTarget(player.getUniqueId(), "password");
                        player.closeInventory();
                        player.sendMessage(configManager.getMessage("hongbao-input.tip"));
                        return true;
                    }
                    StringBuilder pwd = new StringBuilder();
                    for (int i = 2; i < args.length; i++) pwd.append(args[i]);
                    s.setPassword(pwd.toString());
                    break;
                case "title":
                    if (value.equals("input")) {
                        manager.setInputTarget(player.getUniqueId(), "title");
                        player.closeInventory();
                        player.sendMessage(configManager.getMessage("hongbao-input.tip"));
                        return true;
                    }
                    StringBuilder title = new StringBuilder();
                    for (int i = 2; i < args.length; i++) title.append(args[i]);
                    s.setTitle(title.toString());
                    break;
            }
            
            // Reopening the GUI shows the session as it now stands after the change.
            gui.open(player);
            return true;
        }

        return true;
    }

    /**
     * Steps the draft amount by ±1 or ±10, or else parses the value as a number. A value that does
     * not parse keeps the current amount, and the result is clamped at 0, so an amount of 5 with
     * remove10 becomes -5 and then 0.
     */
    private void handleAmount(Player player, HongBaoSession s, String value) {
        if (value.equals("input")) {
            manager.setInputTarget(player.getUniqueId(), "amount");
            player.closeInventory();
            player.sendMessage(configManager.getMessage("hongbao-input.tip"));
            return;
        }

        double current = s.getAmount();
        if (value.equals("add")) current += 1.0;
        else if (value.equals("remove")) current -= 1.0;
        else if (value.equals("add10")) current += 10.0;
        else if (value.equals("remove10")) current -= 10.0;
        else {
            try {
                // Any form Double.parseDouble accepts, such as "12.5", replaces the amount
                // outright instead of stepping it.
                current = Double.parseDouble(value);
            } catch (NumberFormatException ignored) {}
        }
        
        if (current < 0) current = 0.0;
        s.setAmount(current);
    }

    /**
     * Works like handleAmount for the whole-number count, but clamps at 1 rather than 0. A count
     * of 3 with remove10 gives -7, which is stored as 1.
     */
    private void handleCount(Player player, HongBaoSession s, String value) {
        if (value.equals("input")) {
            manager.setInputTarget(player.getUniqueId(), "count");
            player.closeInventory();
            player.sendMessage(configManager.getMessage("hongbao-input.tip"));
            return;
        }

        int current = s.getCount();
        if (value.equals("add")) current += 1;
        else if (value.equals("remove")) current -= 1;
        else if (value.equals("add10")) current += 10;
        else if (value.equals("remove10")) current -= 10;
        else {
             try {
                current = Integer.parseInt(value);
            } catch (NumberFormatException ignored) {}
        }
        
        if (current < 1) current = 1;
        s.setCount(current);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Non-players get no suggestions, matching onCommand, which rejects them.
        if (!(sender instanceof Player)) return Collections.emptyList();
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            completions.add("send");
            completions.add("set");
            completions.add("claim");
            // list is offered only with nsorewards.hongbao.list, and end only with
            // nsorewards.admin, the permission the end branch checks.
            if (sender.hasPermission("nsorewards.hongbao.list")) completions.add("list");
            if (sender.hasPermission("nsorewards.admin")) completions.add("end");
        } else if (args.length == 2) {
            if (args[0].equalsIgnoreCase("set")) {
                completions.add("type");
                completions.add("lucky");
                completions.add("content");
                completions.add("amount");
                completions.add("count");
                completions.add("item");
                completions.add("password");
                completions.add("title");
            }
        } else if (args.length == 3) {
            if (args[0].equalsIgnoreCase("set")) {
                // Here the key is lowercased before matching. Only type, content, lucky, amount
                // and count get value suggestions. For amount and count, add10, remove10, plain
                // numbers and input are accepted but not offered.
                String type = args[1].toLowerCase();
                switch (type) {
                    case "type":
                    case "content":
                        completions.add("next");
                        break;
                    case "lucky":
                        completions.add("toggle");
                        break;
                    case "amount":
                    case "count":
                        completions.add("add");
                        completions.add("remove");
                        break;
                }
            }
        }

        // The list is returned as built, with no narrowing by what the player has already typed in
        // the current argument.
        return completions;
    }
}
