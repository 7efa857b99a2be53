/*
 * Builds the hongbao setup screen for a player and writes the player's choices into that player's
 * HongBaoSession from the manager. open picks a dialog when the config enables it, the server and
 * the player's client support dialogs, and the dialog YAML is valid; otherwise it opens a written
 * book. The dialog path loads the YAML with text and item placeholders, prunes body entries and
 * inputs to fit the session, and syncs typed inputs into the session before commands and on each
 * click. Toggle clicks rebuild the dialog one tick later. The book path turns each configured line
 * into components, replacing {placeholders} with clickable controls from the "components" config
 * whose commands the client runs as the player.
 */
package me.nso.rewards.hongbao;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nso.rewards.NsoRewardsPlugin;
import me.nso.rewards.config.ConfigManager;
import me.nso.rewards.dialog.DialogGui;
import me.nso.rewards.dialog.DialogGuiLoader;
import me.nso.rewards.dialog.DialogManager;
import me.nso.rewards.platform.DialogVersionAdapter;
import me.nso.rewards.platform.PlatformSchedulerFactory;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

/**
 * Holds no per-player state; every render reads the current session from the manager, so one
 * instance can serve any number of players.
 */
public class HongBaoGUI {
    private final NsoRewardsPlugin plugin;
    private final HongBaoManager manager;
    private final ConfigManager configManager;

    /**
     * Manager and config manager are read once here, so the plugin must have created both before
     * this GUI is constructed.
     */
    public HongBaoGUI(NsoRewardsPlugin plugin) {
        this.plugin = plugin;
        this.manager = plugin.getHongBaoManager();
        this.configManager = plugin.getConfigManager();
    }

    /**
     * Turns '&' codes into real colour codes, then splits the text into components; the result
     * carries no click or hover events.
     */
    private BaseComponent[] fromLegacy(String text) {
        return TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', text));
    }

    /**
     * 创建带空hover事件和空点击事件的组件，使用空格作为hover文本。
     */
    private BaseComponent[] fromLegacyWithEmptyEvent(String text) {
        // Gives the value explicit hover and click events. ComponentBuilder.append with its
        // default retention copies events from the previous part onto a part that has none, so
        // without these the number would take the click of the button appended just before it.
        TextComponent tc = new TextComponent(TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', text)));
        tc.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, 
            new ComponentBuilder(" ").create()));
        tc.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, ""));
        return new BaseComponent[]{tc};
    }

    /**
     * Label, hover and command all come from config; the command is passed as-is, so an empty
     * config value gives a click that runs an empty command.
     */
    private BaseComponent[] createComponentWithEvents(String text, String hover, String command) {
        TextComponent tc = new TextComponent(TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', text)));
        tc.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, 
            new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', hover)).create()));
        tc.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        return new BaseComponent[]{tc};
    }

    /**
     * The four checks run in order and stop at the first false one, so the dialog YAML is
     * validated only when the earlier checks pass; any failed check falls back to the book.
     */
    public void open(Player player) {
        if (configManager.isUseDialogGui()
                && DialogManager.isDialogSupported()
                && DialogVersionAdapter.supportsDialog(player)
                && DialogGuiLoader.isValidDialogConfig(configManager.getHongBaoDialogConfig())) {
            openDialog(player);
        } else {
            openBook(player);
        }
    }

    /**
     * Rebuilds the whole dialog from the YAML on each call, which is how the toggle buttons below
     * refresh what is shown.
     */
    private void openDialog(Player player) {
        FileConfiguration dialogYml = configManager.getHongBaoDialogConfig();
        // This one session object is captured by both handlers below, so every input sync and
        // toggle changes the state that the next render reads.
        HongBaoSession session = manager.getSession(player.getUniqueId());

        Map<String, String> placeholders = new HashMap<>();
        // The type placeholder is one of two fixed labels chosen by the session type; content uses
        // the enum's display name.
        placeholders.put("type", session.getType() == HongBaoType.PASSWORD ? "口令" : "普通");
        placeholders.put("content", session.getContent().getDisplayName());

        Map<String, ItemStack> itemPlaceholders = new HashMap<>();
        ItemStack held = player.getInventory().getItemInMainHand();
        // An empty hand is either null or AIR; in both cases held_item is not supplied, and only a
        // copy of the held stack is handed to the dialog.
        if (held != null && held.getType() != Material.AIR) {
            itemPlaceholders.put("held_item", held.clone());
        }

        DialogGui gui = DialogGuiLoader.load(dialogYml, placeholders,
                itemPlaceholders,
                ctx -> {
                    // Command click: sync inputs into the session, then act.
                    if (player == null || !player.isOnline()) {
                        return;
                    }

                    // Inputs are synced before the switch so values typed before a toggle survive
                    // the rebuild, because applyDynamicInputs reads them back from the session.
                    syncInputsToSession(ctx, session);

                    // A missing button key becomes "" and falls to default. Lower-casing makes the
                    // config's button keys match case-insensitively.
                    String key = ctx.getButtonKey() == null ? "" : ctx.getButtonKey().toLowerCase();
                    switch (key) {
                        case "type_toggle":
                            session.setType(session.getType() == HongBaoType.NORMAL
                                    ? HongBaoType.PASSWORD
                                    : HongBaoType.NORMAL);
                            // Reopens one tick later through the player's scheduler, so the new
                            // dialog reflects the flipped type, for example with the password
                            // input now shown.
                            PlatformSchedulerFactory.get().runForPlayerLater(player, () -> openDialog(player), 1L);
                            break;
                        case "content_toggle":
                            HongBaoContent[] values = HongBaoContent.values();
                            // Steps to the next content value and wraps around; with three values,
                            // ordinal 2 becomes (2 + 1) % 3 = 0, the first value.
                            session.setContent(values[(session.getContent().ordinal() + 1) % values.length]);
                            PlatformSchedulerFactory.get().runForPlayerLater(player, () -> openDialog(player), 1L);
                            break;
                        case "send":
                            // A password hongbao cannot be sent while its password is null or
                            // empty; the player gets the configured message and nothing is
                            // created.
                            if (session.getType() == HongBaoType.PASSWORD
                                    && (session.getPassword() == null || session.getPassword().isEmpty())) {
                                player.sendMessage(configManager.getMessage("hongbao-error.password-empty", "&7口令不能为空！"));
                                player.closeInventory();
                                return;
                            }
                            // Reached only after the password check above, with the session
                            // already holding the latest synced inputs.
                            manager.createHongBao(player);
                            player.closeInventory();
                            break;
                        case "cancel":
                            player.closeInventory();
                            break;
                        default:
                            break;
                    }
                });

        // A null load result means the YAML could not become a dialog, so the book is shown
        // instead.
        if (gui == null) {
            openBook(player);
            return;
        }

        // Both calls edit the loaded gui's lists in place and must run before showDialog, or the
        // player would see entries and inputs that do not fit the session.
        applyDynamicBody(gui, session);
        applyDynamicInputs(gui, session);
        // Runs before the dialog executes a command, so the command sees the values just typed
        // rather than the ones from the last render.
        gui.setPreCommandHandler(ctx -> {
            // Sync latest inputs before command execution.
            if (player == null || !player.isOnline() || ctx == null) {
                return;
            }
            syncInputsToSession(ctx, session);
        });

        DialogManager.showDialog(player, gui);
    }

    /**
     * Each field is copied only when the dialog returned that input; a null means it is absent,
     * for example the password input pruned for a normal hongbao, and the session value is left
     * alone.
     */
    private void syncInputsToSession(DialogGui.DialogClickContext ctx, HongBaoSession session) {
        if (ctx == null) {
            return;
        }

        String lucky = ctx.getInput("lucky");
        if (lucky != null) {
            // parseBoolean gives true only for "true" in any letter case; any other text sets
            // lucky to false.
            session.setLucky(Boolean.parseBoolean(lucky));
        }

        String amount = ctx.getInput("amount");
        if (amount != null && !amount.isEmpty()) {
            try {
                // An unparsable amount such as "abc" is ignored and the previous amount stays.
                session.setAmount(Double.parseDouble(amount));
            } catch (NumberFormatException ignored) {
            }
        }

        String count = ctx.getInput("count");
        if (count != null && !count.isEmpty()) {
            try {
                // Count must be a whole number: "12.5" fails parseInt and the count is left
                // unchanged.
                session.setCount(Integer.parseInt(count));
            } catch (NumberFormatException ignored) {
            }
        }

        String title = ctx.getInput("title");
        if (title != null) {
            // An empty title is replaced by the default title, so the session never stores an
            // empty title from the dialog.
            session.setTitle(title.isEmpty() ? "恭喜发财" : title);
        }

        String password = ctx.getInput("password");
        if (password != null) {
            // The password is stored as typed, even when empty; the send case checks for
            // emptiness.
            session.setPassword(password);
        }
    }

    /**
     * Removes the amount input for item content and the password input unless the type is
     * PASSWORD, then seeds the remaining inputs from the session so a rebuilt dialog shows the
     * current values.
     */
    private void applyDynamicInputs(DialogGui gui, HongBaoSession session) {
        if (gui == null) {
            return;
        }

        if (session.getContent() == HongBaoContent.ITEM) {
            gui.getInputs().removeIf(input -> "amount".equals(input.getKey()));
        }

        if (session.getType() != HongBaoType.PASSWORD) {
            gui.getInputs().removeIf(input -> "password".equals(input.getKey()));
        }

        for (DialogGui.InputEntry in : gui.getInputs()) {
            switch (in.getKey() == null ? "" : in.getKey()) {
                case "lucky":
                    // The lucky input takes 1 for on and 0 for off.
                    in.setInitial(session.isLucky() ? 1 : 0);
                    break;
                case "amount":
                    // The cast drops the fraction, so an amount of 12.7 is shown as 12.
                    in.setInitial((int) session.getAmount());
                    break;
                case "count":
                    in.setInitial(session.getCount());
                    break;
                case "title":
                    // Null and empty titles both show the default title, matching what the sync
                    // step stores for an empty input.
                    in.setInitialText(session.getTitle() == null || session.getTitle().isEmpty()
                            ? "恭喜发财"
                            : session.getTitle());
                    break;
                case "password":
                    // A null password is shown as empty text.
                    in.setInitialText(session.getPassword() == null ? "" : session.getPassword());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Keeps each body entry only when matchesShowWhen accepts its show-when map for this session.
     */
    private void applyDynamicBody(DialogGui gui, HongBaoSession session) {
        if (gui == null) {
            return;
        }

        // Prune body entries whose show-when conditions don't match the current session state.
        gui.getBody().removeIf(e -> !matchesShowWhen(e.getShowWhen(), session));
    }

    /**
     * Every condition must match. Values are compared to the enum name or to "true"/"false",
     * ignoring case. For example, {content: item, type: password} with content ITEM and type
     * NORMAL fails on type. An unknown key never matches, so its entry is always pruned; a null or
     * empty map always shows the entry.
     */
    private boolean matchesShowWhen(Map<String, String> showWhen, HongBaoSession session) {
        if (showWhen == null || showWhen.isEmpty()) {
            return true;
        }
        for (Map.Entry<String, String> cond : showWhen.entrySet()) {
            String expected = cond.getValue();
            String actual;
            switch (cond.getKey()) {
                case "content":
                    actual = session.getContent() == null ? null : session.getContent().name();
                    break;
                case "type":
                    actual = session.getType() == null ? null : session.getType().name();
                    break;
                case "lucky":
                    actual = String.valueOf(session.isLucky());
                    break;
                default:
                    actual = null;
                    break;
            }
            if (actual == null || !actual.equalsIgnoreCase(expected)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a written book and opens it without putting it in the inventory. A missing "book"
     * section or pages list means the method returns and nothing is opened.
     */
    private void openBook(Player player) {
        HongBaoSession session = manager.getSession(player.getUniqueId());
        ConfigurationSection config = configManager.getHongBaoGuiConfig().getConfigurationSection("book");
        if (config == null) return;

        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();

        meta.setTitle(ChatColor.translateAlternateColorCodes('&', config.getString("title", "发红包设置")));
        meta.setAuthor(ChatColor.translateAlternateColorCodes('&', config.getString("author", "NsoRewards")));

        // Each page is either a list of lines or a single value that is turned into one line.
        List<?> rawPages = config.getList("pages");
        if (rawPages == null) return;

        for (Object rawPage : rawPages) {
            ComponentBuilder pageBuilder = new ComponentBuilder("");
            boolean first = true;
            List<String> pageLines;
            if (rawPage instanceof List) {
                // Elements of a nested list are expected to be strings, since each one is read as
                // a String line.
                pageLines = (List<String>) rawPage;
            } else {
                pageLines = Collections.singletonList(rawPage.toString());
            }

            for (String line : pageLines) {
                // Lines are joined by newlines, with none before the first. The newline keeps no
                // events, so the next line does not take the click of the button ending this one.
                if (!first) {
                    pageBuilder.append("\n", ComponentBuilder.FormatRetention.NONE);
                }
                // 处理行内多个占位符
                BaseComponent[] components = parseLineWithMultiple(line, session);
                for (BaseComponent component : components) {
                    // FORMATTING carries colour and style from one part to the next but not click
                    // or hover, so plain text does not pick up a preceding button's command.
                    pageBuilder.append(component, ComponentBuilder.FormatRetention.FORMATTING);
                }
                first = false;
            }

            // spigot().addPage adds the page as components, so the click and hover events survive
            // on the page.
            meta.spigot().addPage(pageBuilder.create());
        }

        book.setItemMeta(meta);
        player.openBook(book);
    }

    /**
     * 解析一行中的所有占位符
     */
    private BaseComponent[] parseLineWithMultiple(String line, HongBaoSession session) {
        // An empty line becomes a single space component instead of no components.
        if (line.isEmpty()) {
            return new BaseComponent[]{new TextComponent(" ")};
        }

        ComponentBuilder builder = new ComponentBuilder("");
        // braceCount tracks nesting, and start marks the outermost '{', so a placeholder is the
        // whole outermost brace span. For "&0Type: {type_selector} x", the closing '}' yields
        // "{type_selector}", appends the prefix "&0Type: " and the selector, and leaves " x" to be
        // scanned again from index 0.
        int braceCount = 0;
        int start = -1;

        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '{') {
                if (braceCount == 0) {
                    start = i;
                }
                braceCount++;
            } else if (c == '}') {
                braceCount--;
                if (braceCount == 0 && start != -1) {
                    String placeholder = line.substring(start, i + 1);

                    // 添加占位符前的文本（保留空格，包括纯空格文本）
                    String prefix = line.substring(0, start);
                    // Plain text keeps the formatting of the part before it but not its click
                    // or hover, so text after a control does not run that control's command. The
                    // page appends the parts the same way, so it adds no events either.
                    if (!prefix.isEmpty()) {
                        builder.append(fromLegacy(prefix), ComponentBuilder.FormatRetention.FORMATTING);
                    }

                    // 添加占位符内容
                    BaseComponent[] parsed = parsePlaceholder(placeholder, session);
                    for (BaseComponent comp : parsed) {
                        // Appended with the default retention; each control sets its own events,
                        // so it keeps its own click and hover.
                        builder.append(comp);
                    }

                    // 移除已处理的部分，继续处理剩余内容
                    line = line.substring(i + 1);
                    i = -1;  // 重置循环计数器，下一轮循环会 +1 变为 0
                }
            }
        }

        // 添加剩余文本（保留空格，包括纯空格文本）
        if (!line.isEmpty()) {
            // Whatever follows the last placeholder, including text from an unclosed '{', is
            // appended as plain text.
            builder.append(fromLegacy(line), ComponentBuilder.FormatRetention.FORMATTING);
        }

        return builder.create();
    }


    /**
     * Only an exact, whole-token match counts; any other brace text returns an empty array.
     */
    private BaseComponent[] parsePlaceholder(String placeholder, HongBaoSession session) {
        if (placeholder.equals("{type_selector}")) {
            return createTypeSelector(session);
        } else if (placeholder.equals("{lucky_toggle}")) {
            return createLuckyToggle(session);
        } else if (placeholder.equals("{content_selector}")) {
            return createContentSelector(session);
        } else if (placeholder.equals("{amount_control}")) {
            return createAmountControl(session);
        } else if (placeholder.equals("{count_control}")) {
            return createCountControl(session);
        } else if (placeholder.equals("{password_display}")) {
            return createPasswordDisplay(session);
        } else if (placeholder.equals("{title_display}")) {
            return createTitleDisplay(session);
        } else if (placeholder.equals("{send_button}")) {
            return createSendButton();
        }
        return new BaseComponent[0];
    }

    /**
     * Returns only the first control found, checked in this fixed order, and drops any other text
     * on that line; a line with no control becomes plain text.
     */
    private BaseComponent[] parseLine(String line, HongBaoSession session) {
        if (line.isEmpty()) {
            return new BaseComponent[]{new TextComponent(" ")};
        }

        if (line.contains("{type_selector}")) {
            return createTypeSelector(session);
        }
        if (line.contains("{lucky_toggle}")) {
            return createLuckyToggle(session);
        }
        if (line.contains("{content_selector}")) {
            return createContentSelector(session);
        }
        if (line.contains("{amount_control}")) {
            return createAmountControl(session);
        }
        if (line.contains("{count_control}")) {
            return createCountControl(session);
        }
        if (line.contains("{password_display}")) {
            return createPasswordDisplay(session);
        }
        if (line.contains("{title_display}")) {
            return createTitleDisplay(session);
        }
        if (line.contains("{send_button}")) {
            return createSendButton();
        }

        return fromLegacy(line);
    }

    /**
     * The displayed name comes from "types.<enum name>" and falls back to the enum name itself.
     * The parts are joined before '&' translation, so with label "&0Type: ", value_color "&c" and
     * no PASSWORD entry the text is "&0Type: &cPASSWORD".
     */
    private BaseComponent[] createTypeSelector(HongBaoSession session) {
        ConfigurationSection section = configManager.getHongBaoGuiConfig()
                .getConfigurationSection("components.type_selector");
        if (section == null) return new BaseComponent[0];

        String typeName = section.getString("types." + session.getType().name(), session.getType().name());
        String label = section.getString("label", "");
        String valueColor = section.getString("value_color", "");
        return createComponentWithEvents(label + valueColor + typeName, section.getString("hover", ""), section.getString("command", ""));
    }

    private BaseComponent[] createLuckyToggle(HongBaoSession session) {
        ConfigurationSection section = configManager.getHongBaoGuiConfig()
                .getConfigurationSection("components.lucky_toggle");
        if (section == null) return new BaseComponent[0];

        // The on or off text is picked from the session flag; config values override the built-in
        // defaults.
        String statusText = session.isLucky() ? 
            section.getString("on_text", "&a开") : 
            section.getString("off_text", "&c关");
        String label = section.getString("label", "");
        return createComponentWithEvents(label + statusText, section.getString("hover", ""), section.getString("command", ""));
    }

    private BaseComponent[] createContentSelector(HongBaoSession session) {
        ConfigurationSection section = configManager.getHongBaoGuiConfig()
                .getConfigurationSection("components.content_selector");
        if (section == null) return new BaseComponent[0];

        // The label is translated here, while each option's colour and name are translated
        // together below.
        String label = ChatColor.translateAlternateColorCodes('&', section.getString("label", "&0内容:"));
        String selectedColor = section.getString("selected_color", "&a");
        String unselectedColor = section.getString("unselected_color", "&7");

        ComponentBuilder builder = new ComponentBuilder("");
        builder.append(TextComponent.fromLegacyText(label));

        // One option per content value, in enum order. Each one's click runs a fixed command
        // carrying that enum name and ignores any configured command.
        for (HongBaoContent content : HongBaoContent.values()) {
            String contentName = section.getString("contents." + content.name(), content.getDisplayName());
            boolean isSelected = session.getContent() == content;
            String color = isSelected ? selectedColor : unselectedColor;

            // 用空格包围带颜色的选项名称创建文本
            TextComponent option = new TextComponent("");
            // The colour goes after the leading space, so each option is " name " coloured by
            // whether it is selected.
            for (BaseComponent c : TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', " " + color + contentName + " "))) {
                option.addExtra(c);
            }
            option.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', isSelected ? "&a当前选择" : "&7点击选择")).create()));
            option.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                "/nsr hongbao set content " + content.name()));
            builder.append(option);
        }

        return builder.create();
    }

    private BaseComponent[] createAmountControl(HongBaoSession session) {
        // Item content has no amount, so the control is left out entirely, matching the dialog
        // removing its amount input.
        if (session.getContent() == HongBaoContent.ITEM) {
            return new BaseComponent[0];
        }

        ConfigurationSection section = configManager.getHongBaoGuiConfig()
                .getConfigurationSection("components.amount_control");
        if (section == null) return new BaseComponent[0];

        ComponentBuilder builder = new ComponentBuilder("");
        // Parts appear in a fixed order: label, the decrease_10, decrease, value, increase,
        // increase_10 and input buttons. A button missing from config adds nothing.
        builder.append(createComponentWithEvents(section.getString("label", ""), section.getString("hover", ""), section.getString("command", "")));
        builder.append(createButton(section, "decrease_10"));
        builder.append(createButton(section, "decrease"));
        // 使用fromLegacyWithEmptyEvent包裹数字
        builder.append(fromLegacyWithEmptyEvent(section.getString("value_color", "") + String.format("%.0f", session.getAmount())));
        builder.append(createButton(section, "increase"));
        builder.append(createButton(section, "increase_10"));
        builder.append(createButton(section, "input"));

        return builder.create();
    }

    private BaseComponent[] createCountControl(HongBaoSession session) {
        ConfigurationSection section = configManager.getHongBaoGuiConfig()
                .getConfigurationSection("components.count_control");
        if (section == null) return new BaseComponent[0];

        ComponentBuilder builder = new ComponentBuilder("");
        builder.append(createComponentWithEvents(section.getString("label", ""), section.getString("hover", ""), section.getString("command", "")));
        builder.append(createButton(section, "decrease_10"));
        builder.append(createButton(section, "decrease"));
        // 使用fromLegacyWithEmptyEvent包裹数字
        builder.append(fromLegacyWithEmptyEvent(section.getString("value_color", "") + session.getCount()));
        builder.append(createButton(section, "increase"));
        builder.append(createButton(section, "increase_10"));
        builder.append(createButton(section, "input"));

        return builder.create();
    }

    /**
     * Reads text, hover and command from "buttons.<key>" under the given control section; a
     * missing sub-section returns an empty array, so that button is skipped.
     */
    private BaseComponent[] createButton(ConfigurationSection parent, String key) {
        ConfigurationSection btn = parent.getConfigurationSection("buttons." + key);
        if (btn == null) return new BaseComponent[0];

        TextComponent button = new TextComponent(TextComponent.fromLegacyText(
            ChatColor.translateAlternateColorCodes('&', btn.getString("text", ""))));
        button.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', btn.getString("hover", ""))).create()));
        button.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, btn.getString("command", "")));

        return new BaseComponent[]{button};
    }

    /**
     * Shown only for PASSWORD hongbaos, so for normal ones the placeholder disappears from the
     * page.
     */
    private BaseComponent[] createPasswordDisplay(HongBaoSession session) {
        if (session.getType() != HongBaoType.PASSWORD) {
            return new BaseComponent[0];
        }

        ConfigurationSection section = configManager.getHongBaoGuiConfig()
                .getConfigurationSection("components.password_display");
        if (section == null) return new BaseComponent[0];

        String pwd;
        String color;
        // Null and empty passwords both show the configured unset text and colour.
        if (session.getPassword() != null && !session.getPassword().isEmpty()) {
            // 已设置口令
            pwd = session.getPassword();
            color = section.getString("value_color", "&9");
        } else {
            // 未设置口令
            pwd = section.getString("unset", "Unset");
            color = section.getString("unset_color", "&c");
        }

        ComponentBuilder builder = new ComponentBuilder("");
        builder.append(createComponentWithEvents(section.getString("label", ""), section.getString("hover", ""), section.getString("command", "")));

        TextComponent value = new TextComponent(TextComponent.fromLegacyText(
            ChatColor.translateAlternateColorCodes('&', color + pwd)));
        value.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
             new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', section.getString("hover", ""))).create()));
        // The value shares the label's hover and command, so clicking either the label or the
        // password runs the same command.
        value.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, section.getString("command", "")));

        builder.append(value);
        return builder.create();
    }

    private BaseComponent[] createTitleDisplay(HongBaoSession session) {
        ConfigurationSection section = configManager.getHongBaoGuiConfig()
                .getConfigurationSection("components.title_display");
        if (section == null) return new BaseComponent[0];

        String title = session.getTitle();
        // The session title is shown as stored; the default only applies to the colour.
        String color = section.getString("value_color", "&6");

        ComponentBuilder builder = new ComponentBuilder("");
        builder.append(createComponentWithEvents(section.getString("label", ""), section.getString("hover", ""), section.getString("command", "")));
        
        // 标题值标签
        TextComponent value = new TextComponent(TextComponent.fromLegacyText(
            ChatColor.translateAlternateColorCodes('&', color + title)));
        value.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
             new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', section.getString("hover", ""))).create()));
        value.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, section.getString("command", "")));
        builder.append(value);
        
        return builder.create();
    }

    /**
     * The send command comes entirely from config; this method adds no checks of its own before
     * the command runs.
     */
    private BaseComponent[] createSendButton() {
        ConfigurationSection section = configManager.getHongBaoGuiConfig()
                .getConfigurationSection("components.send_button");
        if (section == null) return new BaseComponent[0];

        TextComponent button = new TextComponent(TextComponent.fromLegacyText(
            ChatColor.translateAlternateColorCodes('&', section.getString("text", ""))));
        button.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', section.getString("hover", ""))).create()));
        button.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, section.getString("command", "")));

        return new BaseComponent[]{button};
    }
}
