/*
 * Shows a player the daily sign-in menu, either as a dialog or as a written book. open picks the
 * dialog only when the config enables it, the server and player support it and the dialog config
 * is valid; otherwise it shows the book. Both paths take today's date from the manager's sign-in
 * date string and the player's sign-in data, then render Monday to Sunday of that week with each
 * day marked signed, future, today-unsigned or missed. The dialog path works on a copy of its
 * config, hides the sign-in button once signed, and routes button clicks back to the manager; the
 * book path fills placeholders page by page and makes today's unsigned line clickable.
 */
package me.nso.rewards.gui;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;
import me.nso.rewards.NsoRewardsPlugin;
import me.nso.rewards.config.ConfigManager;
import me.nso.rewards.data.PlayerSignInData;
import me.nso.rewards.dialog.DialogGui;
import me.nso.rewards.dialog.DialogGuiLoader;
import me.nso.rewards.dialog.DialogManager;
import me.nso.rewards.platform.DialogVersionAdapter;
import me.nso.rewards.reward.SignInRewardManager;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

public class SignInGUI {
    private final NsoRewardsPlugin plugin;
    private final ConfigManager configManager;
    private final SignInRewardManager manager;

    public SignInGUI(NsoRewardsPlugin plugin, ConfigManager configManager, SignInRewardManager manager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.manager = manager;
    }

    public void open(Player player) {
        // Use the dialog GUI only when enabled, supported and validly configured; otherwise fall back to the book
        if (configManager.isUseDialogGui() && DialogManager.isDialogSupported() && DialogVersionAdapter.supportsDialog(player)) {
             // The dialog config is checked only after the support checks pass; an invalid config
             // also falls through to the book.
             if (DialogGuiLoader.isValidDialogConfig(configManager.getSignInDialogConfig())) {
                 openDialog(player);
                 return;
             }
        }
        openBook(player);
    }
    
    private void openDialog(Player player) {
        FileConfiguration dialogYml = configManager.getSignInDialogConfig();
        // LocalDate.parse expects ISO yyyy-MM-dd, so the manager's date string must use that form
        // or a DateTimeParseException is thrown; data is null for a player with no record, which
        // reads as unsigned with streak 0.
        LocalDate now = LocalDate.parse(manager.getSignInDateString());
        PlayerSignInData data = manager.getData(player.getUniqueId());
        boolean signed = data != null && data.isSigned(now.toString());

        // The buttons list filtered below is set on this fresh YamlConfiguration, not on the
        // config held by configManager, so other players' dialogs keep the sign-in button.
        FileConfiguration ymlCopy = deepCopyConfig(dialogYml);
        // Once today is signed, every button whose key is exactly "signin" is dropped so no second
        // sign-in is offered; buttons with no key are kept.
        if (signed) {
            List<Map<?, ?>> btns = ymlCopy.getMapList("buttons");
            List<Map<?, ?>> filtered = new ArrayList<>();
            for (Map<?, ?> m : btns) {
                Object k = m.get("key");
                if (k != null && "signin".equals(String.valueOf(k))) continue;
                filtered.add(m);
            }
            ymlCopy.set("buttons", filtered);
        }

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("date", now.toString());
        placeholders.put("streak", String.valueOf(data != null ? data.getContinuousStreak() : 0));
        
        // Generate Week View Text for Dialog
        placeholders.put("week_view", buildWeekViewText(now, data));

        // Runs on a button click and does nothing if the player has gone offline meanwhile. The
        // key is lowercased, so "SignIn" also signs in; a null key becomes empty and, like any
        // other key, matches no case.
        DialogGui gui = DialogGuiLoader.load(ymlCopy, placeholders, ctx -> {
            if (!player.isOnline()) return;
            String key = ctx.getButtonKey() == null ? "" : ctx.getButtonKey().toLowerCase();
            switch (key) {
                case "signin":
                    manager.handleSignIn(player);
                    break;
                case "top":
                    player.performCommand("nsr signin top");
                    break;
            }
        });
        // A null result means the dialog could not be built, so the player still gets the book
        // menu.
        if (gui == null) {
            openBook(player);
            return;
        }
        DialogManager.showDialog(player, gui);
    }
    
    /**
     * Returns seven lines of the form "§7<day>: <color><symbol>" joined by newlines, with none
     * after Sunday; the dialog shows it in place of the week_view placeholder.
     */
    private String buildWeekViewText(LocalDate now, PlayerSignInData data) {
        // previousOrSame keeps a Monday as is and moves any other day back; if now is a Wednesday,
        // startOfWeek is two days earlier and today is i = 2.
        LocalDate startOfWeek = now.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < 7; i++) {
            LocalDate date = startOfWeek.plusDays(i);
            // The enum name, such as "MONDAY", is the key for the configured display name.
            String dayKey = date.getDayOfWeek().name();
            String dayName = configManager.getSignInDayName(dayKey);
            
            boolean isToday = date.equals(now);
            boolean isSigned = data != null && data.isSigned(date.toString());
            boolean isFuture = date.isAfter(now);
            
            String symbol;
            String color;
            
            // Signed is checked first, so a signed day shows as signed whatever its date; only
            // unsigned days are split into future, today and missed.
            if (isSigned) {
                symbol = configManager.getSignInGuiSigned();
                color = configManager.getSignInGuiSignedColor();
            } else if (isFuture) {
                symbol = configManager.getSignInGuiFuture();
                color = configManager.getSignInGuiFutureColor();
            } else if (isToday) {
                 // The dialog has its own today-unsigned symbol, while the book uses
                 // getSignInGuiTodayUnsigned; the color is shared.
                 symbol = configManager.getSignInGuiDialogTodayUnsigned();
                 color = configManager.getSignInGuiTodayUnsignedColor();
            } else {
                 // Missed
                 symbol = configManager.getSignInGuiMissed();
                 color = configManager.getSignInGuiMissedColor();
            }
            
            sb.append("§7").append(dayName).append(": ")
              .append(color).append(symbol);
              
            if (i < 6) sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Builds one book page per configured raw page; the title comes from config and the author is
     * fixed.
     */
    private void openBook(Player player) {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        
        meta.setTitle(configManager.getSignInMenuTitle());
        meta.setAuthor("Server");
        
        List<String> rawPages = configManager.getSignInGuiPages();
        LocalDate now = LocalDate.parse(manager.getSignInDateString());
        PlayerSignInData data = manager.getData(player.getUniqueId());

        for (String rawPage : rawPages) {
            ComponentBuilder pageBuilder = new ComponentBuilder("");
            
            // Apply PlaceholderAPI placeholders when available
            String pageText = rawPage;
            // PlaceholderAPI is called only while that plugin is enabled; the built-in tokens
            // below are replaced afterwards, on the already expanded text.
            if (plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                pageText = PlaceholderAPI.setPlaceholders(player, pageText);
            }
            
            // {streak} falls back to 0 without data, and {rank} is the manager's today rank.
            pageText = pageText.replace("{date}", now.toString())
                    .replace("{streak}", String.valueOf(data != null ? data.getContinuousStreak() : 0))
                    .replace("{rank}", String.valueOf(manager.getTodayRank()));

            // Split by newline; a line containing {week_view} is replaced by the generated week lines
            String[] lines = pageText.split("\n");
            // A line containing {week_view} is replaced whole by the seven week lines, so any
            // other text on that line is dropped; every other line gets a newline, the last one
            // included.
            for (String line : lines) {
                if (line.contains("{week_view}")) {
                   appendWeekView(pageBuilder, now, data);
                } else {
                   // Just append legacy text line by line if not calendar
                   pageBuilder.append(TextComponent.fromLegacyText(line));
                   pageBuilder.append(TextComponent.fromLegacyText("\n"));
                }
            }
            
            // Pages are added through the spigot() API so the hover and click events on the week
            // lines are kept.
            meta.spigot().addPage(pageBuilder.create());
        }
        
        book.setItemMeta(meta);
        // The book is opened straight from this ItemStack; it is never put in the player's
        // inventory.
        player.openBook(book);
    }

    /**
     * Same week and status order as buildWeekViewText, but each day is a component with hover text
     * from config, and only today's line while unsigned gets a click that runs "/nsr signin
     * click".
     */
    private void appendWeekView(ComponentBuilder builder, LocalDate now, PlayerSignInData data) {
        LocalDate startOfWeek = now.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        
        for (int i = 0; i < 7; i++) {
            LocalDate date = startOfWeek.plusDays(i);
            String dayKey = date.getDayOfWeek().name();
            String dayName = configManager.getSignInDayName(dayKey);
            
            boolean isToday = date.equals(now);
            boolean isSigned = data != null && data.isSigned(date.toString());
            boolean isFuture = date.isAfter(now);
            
            String status;
            String color;
            String hover;
            
            if (isSigned) {
                status = configManager.getSignInGuiSigned();
                color = configManager.getSignInGuiSignedColor();
                hover = configManager.getSignInGuiSignedHover();
            } else if (isFuture) {
                status = configManager.getSignInGuiFuture();
                color = configManager.getSignInGuiFutureColor();
                hover = configManager.getSignInGuiFutureHover();
            } else if (isToday) {
                status = configManager.getSignInGuiTodayUnsigned();
                color = configManager.getSignInGuiTodayUnsignedColor();
                hover = configManager.getSignInGuiTodayUnsignedHover();
            } else {
                // Past & Unsigned (Missed)
                status = configManager.getSignInGuiMissed();
                color = configManager.getSignInGuiMissedColor();
                hover = configManager.getSignInGuiMissedHover();
            }
            
            // Legacy § codes are parsed into child components, and the wrapping component carries
            // the hover and click events for the whole line.
            TextComponent line = new TextComponent(TextComponent.fromLegacyText("§7" + dayName + ": " + color + status));
            line.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(hover).create()));
            
            if (isToday && !isSigned) {
                 // Only give click action for TODAY if NOT signed
                 line.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/nsr signin click"));
            }
            // Past and future days have no click event, so none is carried over from today's line
            
            builder.append(line, ComponentBuilder.FormatRetention.NONE);
            // Each day, Sunday included, ends with a newline, so following page lines start on
            // their own line.
            builder.append(TextComponent.fromLegacyText("\n"));
        }
    }

    /**
     * getKeys(true) lists every path at every depth, so nested values are set on the new
     * YamlConfiguration too; paths whose value is null are skipped.
     */
    private FileConfiguration deepCopyConfig(FileConfiguration src) {
        FileConfiguration copy = new YamlConfiguration();
        for (String key : src.getKeys(true)) {
            Object val = src.get(key);
            if (val != null) copy.set(key, val);
        }
        return copy;
    }
}
