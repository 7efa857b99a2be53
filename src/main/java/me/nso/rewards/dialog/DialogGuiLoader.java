/*
 * Turns a dialog YAML configuration into a DialogGui, or returns null when the configuration or
 * its title is missing. load reads the title, columns, Esc flag and type, then body entries, then
 * buttons, then inputs, and attaches the caller's click handler last. Config text has the caller's
 * {key} placeholders replaced before legacy colour codes are converted to Adventure components,
 * and item body entries are resolved by key against a separate ItemStack map. Malformed numbers,
 * unknown enum names and absent keys fall back to defaults instead of throwing.
 */
package me.nso.rewards.dialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import me.nso.rewards.util.ItemUtil;

import net.kyori.adventure.text.Component;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * DialogGui 加载器：将 dialog 配置解析为 {@link DialogGui}。
 * 解析顺序：占位符 -> legacy 颜色/Hex 颜色到 Adventure Component -> 输入项/按钮项。
 */
public final class DialogGuiLoader {
    private DialogGuiLoader() {}

    public static DialogGui load(FileConfiguration dialogYml,
                                  Map<String, String> placeholders,
                                  Map<String, ItemStack> itemPlaceholders,
                                  Consumer<DialogGui.DialogClickContext> clickHandler) {
        if (dialogYml == null) return null;

        String titleRaw = dialogYml.getString("title", "");
        // Besides a null config, a missing or empty title is the only case that returns null; the
        // title itself is converted without placeholder replacement.
        if (titleRaw.isEmpty()) return null;

        Component title = legacyToAdventure(titleRaw);
        DialogGui gui = new DialogGui();
        gui.setTitle(title);
        gui.setColumns(dialogYml.getInt("columns", 0)); // 0 表示单列
        gui.setCanCloseWithEscape(dialogYml.getBoolean("can_close_with_escape", true));
        String typeName = dialogYml.getString("type", "notice");
        DialogGui.DialogType type;
        try {
            // Case-insensitive match, so confirmation maps to CONFIRMATION; any unknown name falls
            // back to NOTICE.
            type = DialogGui.DialogType.valueOf(typeName.toUpperCase());
        } catch (IllegalArgumentException ex) {
            type = DialogGui.DialogType.NOTICE;
        }
        gui.setType(type);

        // body：支持字符串 或 map 形式的结构化条目（text/item）
        List<?> bodyRaw = dialogYml.getList("body");
        if (bodyRaw != null) {
            for (Object o : bodyRaw) {
                if (o instanceof String s) {
                    String replaced = applyPlaceholders(s, placeholders);
                    gui.getBody().add(DialogGui.BodyEntry.message(legacyToAdventure(replaced)));
                } else if (o instanceof Map<?, ?> mRaw) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> m = (Map<String, Object>) mRaw;
                    // A map holding both text and item is treated as text only.
                    if (m.containsKey("text")) {
                        String text = String.valueOf(m.get("text"));
                        String replaced = applyPlaceholders(text, placeholders);
                        gui.getBody().add(DialogGui.BodyEntry.message(legacyToAdventure(replaced)));
                    } else if (m.containsKey("item")) {
                        // 与 "{key}" 和 "key" 两种写法兼容
                        String keyRaw = String.valueOf(m.get("item"));
                        // All braces are removed and the result trimmed, so {reward} and reward
                        // both look up reward.
                        String key = keyRaw.replace("{", "").replace("}", "").trim();
                        ItemStack item = itemPlaceholders == null ? null : itemPlaceholders.get(key);
                        // Keys with no matching ItemStack, and every item entry when
                        // itemPlaceholders is null, are dropped without a message.
                        if (item != null) {
                            int w = parseInt(m.get("width"), 16);
                            int h = parseInt(m.get("height"), 16);
                            Map<String, String> showWhen = parseShowWhen(m.get("show_when"));
                            gui.getBody().add(DialogGui.BodyEntry.item(item, w, h, showWhen));
                        }
                    }
                }
            }
        }

        // buttons
        List<Map<?, ?>> buttonMaps = dialogYml.getMapList("buttons");
        for (Map<?, ?> map : buttonMaps) {
            String key = String.valueOf(map.get("key"));
            // String.valueOf turns a missing key into the text null, so this maps both an absent
            // key and a literal null key to default.
            if (key == null || "null".equals(key)) key = "default";
            Object labelObj = map.get("label");
            String labelRaw = labelObj == null ? "" : String.valueOf(labelObj);
            String labelReplaced = applyPlaceholders(labelRaw, placeholders);
            Object tooltipObj = map.get("tooltip");
            String tooltipRaw = tooltipObj == null ? null : String.valueOf(tooltipObj);
            String tooltipReplaced = tooltipRaw == null ? null : applyPlaceholders(tooltipRaw, placeholders);
            // The tooltip stays null when absent, whereas a missing label becomes an empty
            // component.
            Component tooltip = tooltipReplaced == null ? null : legacyToAdventure(tooltipReplaced);
            
            // 解析按钮宽度
            int width = 0; // 0表示使用默认宽度
            Object wObj = map.get("width");
            // Accepts a YAML number or numeric text: 120 or "120" give 120, 12.7 as a number gives
            // 12, and text such as wide leaves 0.
            if (wObj instanceof Number n) width = n.intValue();
            else if (wObj != null) {
                try { width = Integer.parseInt(String.valueOf(wObj)); } catch (NumberFormatException ignored) {}
            }
            
            // 解析按钮命令
            String command = null;
            Object cmdObj = map.get("command");
            if (cmdObj != null) {
                String c = String.valueOf(cmdObj).trim();
                if (!c.isEmpty()) {
                    // Blank commands stay null and one leading slash is dropped: "/spawn" becomes
                    // spawn, "//spawn" becomes /spawn.
                    command = c.startsWith("/") ? c.substring(1) : c;
                }
            }

            // Buttons loaded from config are never marked default.
            gui.getButtons().add(new DialogGui.ButtonEntry(key, legacyToAdventure(labelReplaced), tooltip, false, width, command));
        }

        // inputs
        List<Map<?, ?>> inputMaps = dialogYml.getMapList("inputs");
        for (Map<?, ?> mRaw : inputMaps) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) mRaw;
            String key = String.valueOf(m.get("key"));
            // Inputs without a key are skipped entirely rather than given a fallback key.
            if (key == null || "null".equals(key) || key.isEmpty()) continue;
            String kindStr = m.get("kind") == null ? "text" : String.valueOf(m.get("kind"));
            DialogGui.InputKind kind;
            try {
                kind = DialogGui.InputKind.valueOf(kindStr.toUpperCase());
            } catch (IllegalArgumentException ex) {
                kind = DialogGui.InputKind.TEXT;
            }
            // When no label is set, the key itself is shown as the label.
            String labelRaw = m.get("label") == null ? key : String.valueOf(m.get("label"));
            Component label = legacyToAdventure(applyPlaceholders(labelRaw, placeholders));

            DialogGui.InputEntry entry;
            switch (kind) {
                case NUMBER_RANGE: {
                    float min = (float) parseDouble(m.get("min"), 0.0);
                    float max = (float) parseDouble(m.get("max"), 100.0);
                    float step = (float) parseDouble(m.get("step"), 1.0);
                    // Defaults are 0, 100 and step 1; a zero or negative step becomes 1, and
                    // reversed bounds are swapped, so min 10 max 0 becomes 0 to 10.
                    if (step <= 0) step = 1.0f;
                    if (max < min) { float t = min; min = max; max = t; }
                    // The initial value defaults to min, is clamped into range, then truncated:
                    // with range 0 to 10, 15 gives 10 and 3.9 gives 3.
                    int initial = (int) Math.max(min, Math.min(max, parseDouble(m.get("initial"), min)));
                    entry = DialogGui.InputEntry.numberRange(key, label, min, max, step);
                    entry.setInitial(initial);
                    break;
                }
                case BOOL: {
                    // Text such as yes gives 0, because neither Boolean.parseBoolean nor parseInt
                    // accepts it.
                    entry = DialogGui.InputEntry.bool(key, label);
                    // true (YAML boolean or text) and any non-zero integer become 1.
                    entry.setInitial(Boolean.parseBoolean(String.valueOf(m.get("initial")))
                            || parseInt(m.get("initial"), 0) != 0 ? 1 : 0);
                    break;
                }
                case TEXT: {
                    String initialText = m.get("initial") == null ? "" : String.valueOf(m.get("initial"));
                    entry = DialogGui.InputEntry.text(key, label);
                    entry.setInitialText(initialText);
                    break;
                }
                // Option labels and keys are not read from config, so the resulting entry has null
                // option lists.
                case SINGLE_OPTION: {
                    // 配置中的 SINGLE_OPTION 按 TEXT 处理
                    entry = DialogGui.InputEntry.text(key, label);
                    break;
                }
                default:
                    entry = DialogGui.InputEntry.text(key, label);
                    break;
            }
            gui.getInputs().add(entry);
        }

        gui.setClickHandler(clickHandler);
        return gui;
    }

    public static DialogGui load(FileConfiguration dialogYml,
                                  Map<String, String> placeholders,
                                  Consumer<DialogGui.DialogClickContext> clickHandler) {
        // Without item placeholders every item body entry is dropped, since nothing can resolve
        // its key.
        return load(dialogYml, placeholders, null, clickHandler);
    }

    public static boolean isValidDialogConfig(FileConfiguration dialogYml) {
        if (dialogYml == null) return false;
        String title = dialogYml.getString("title");
        // Checks only the title; a config that passes will always make load return a DialogGui.
        return title != null && !title.isEmpty();
    }

    /**
     * 解析 body 条目中的 show_when 条件配置。
     * 格式为 map: { "输入key": "期望值" }
     */
    public static Map<String, String> parseShowWhen(Object obj) {
        if (obj instanceof Map<?, ?> raw) {
            Map<String, String> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : raw.entrySet()) {
                map.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
            // Keys and values are stringified, so {confirm: true} gives confirm mapped to true; an
            // empty map or a non-map value yields null, meaning no condition.
            return map.isEmpty() ? null : map;
        }
        return null;
    }

    private static String applyPlaceholders(String input, Map<String, String> placeholders) {
        if (input == null || placeholders == null || placeholders.isEmpty()) return input;
        String out = input;
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            String k = e.getKey();
            String v = e.getValue() == null ? "" : e.getValue();
            // Plain literal replacement in map iteration order, with null values treated as empty:
            // {amount: 5} turns Got {amount} coins into Got 5 coins, and tokens with no entry are
            // left as written.
            out = out.replace("{" + k + "}", v);
        }
        return out;
    }

    private static Component legacyToAdventure(String legacy) {
        // Null text becomes an empty component instead of being passed to ItemUtil.
        if (legacy == null) return Component.empty();
        return ItemUtil.legacyToAdventure(legacy);
    }

    private static int parseInt(Object o, int def) {
        if (o == null) return def;
        if (o instanceof Number n) return n.intValue();
        // Numbers are truncated through intValue, while text must be a whole number: 12.5 as text
        // fails and returns def.
        try { return Integer.parseInt(String.valueOf(o)); } catch (NumberFormatException e) { return def; }
    }

    private static double parseDouble(Object o, double def) {
        if (o == null) return def;
        if (o instanceof Number n) return n.doubleValue();
        try { return Double.parseDouble(String.valueOf(o)); } catch (NumberFormatException e) { return def; }
    }
}
