/*
 * Holds the full description of one dialog as plain mutable state: title, Esc behaviour, pause
 * flag, column count, dialog type, ordered lists of body entries, inputs and buttons, and three
 * callbacks. DialogGuiBuilder and DialogGuiLoader fill an instance by calling the setters and by
 * appending to the lists returned from getBody, getInputs and getButtons, which hand out the live
 * lists rather than copies. The nested BodyEntry, InputEntry and ButtonEntry types are created
 * through static factories or constructors. DialogClickContext bundles a player id, a button key
 * and string input values for the click and pre-command callbacks. Nothing here displays a dialog;
 * the object is passed to DialogManager.showDialog for that.
 */
package me.nso.rewards.dialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemStack;

/**
 * Dialog GUI 配置对象（对应 Minecraft Dialog API）。
 * <p>
 * 该类描述一个对话框的全部配置（标题、正文、输入组件、按钮等），
 * 可由 {@link DialogGuiBuilder} 或 {@link DialogGuiLoader} 构造。
 * </p>
 */
public class DialogGui {
    /**
     * 对话框标题（Adventure Component）。
     */
    private Component title;

    /**
     * 是否允许玩家按 Esc 关闭。
     */
    private boolean canCloseWithEscape = true;

    /**
     * 正文条目列表（有序显示，可混合纯文本与物品图标）。
     */
    private final List<BodyEntry> body = new ArrayList<>();

    /**
     * 输入控件列表（有序）。
     */
    private final List<InputEntry> inputs = new ArrayList<>();

    /**
     * 对话框类型。
     */
    private DialogType type = DialogType.NOTICE;

    /**
     * 按钮集合。
     */
    private final List<ButtonEntry> buttons = new ArrayList<>();

    /**
     * 点击事件回调处理器。
     */
    private Consumer<DialogClickContext> clickHandler;

    /**
     * 执行命令前的回调处理器。
     */
    private Consumer<DialogClickContext> preCommandHandler;

    /**
     * 关闭事件回调处理器。
     */
    private Consumer<UUID> closeHandler;

    /**
     * 多列布局列数；0 表示单列（默认）。
     */
    private int columns = 0;

    /**
     * 获取对话框标题。
     */
    public Component getTitle() {
        return title;
    }

    /**
     * 设置对话框标题。
     */
    public void setTitle(Component title) {
        // No null check is made; the loader always passes a converted Component, while the builder
        // passes whatever title its constructor received.
        this.title = title;
    }

    /**
     * 是否允许 Esc 关闭。
     */
    public boolean isCanCloseWithEscape() {
        return canCloseWithEscape;
    }

    /**
     * 设置是否允许 Esc 关闭。
     */
    public void setCanCloseWithEscape(boolean canCloseWithEscape) {
        this.canCloseWithEscape = canCloseWithEscape;
    }

    /**
     * 获取正文条目列表。
     */
    public List<BodyEntry> getBody() {
        // Returns the live list, not a copy: appending here is how the builder and loader add body
        // entries, and insertion order is the display order.
        return body;
    }

    /**
     * 获取输入条目列表。
     */
    public List<InputEntry> getInputs() {
        // Also the live list; the loader appends one entry for each configured input that has a
        // key.
        return inputs;
    }

    /**
     * 获取对话框类型。
     */
    public DialogType getType() {
        return type;
    }

    /**
     * 设置对话框类型。
     */
    public void setType(DialogType type) {
        this.type = type;
    }

    /**
     * 获取按钮列表。
     */
    public List<ButtonEntry> getButtons() {
        // Live list as well; the builder and loader add buttons in the order they are called or
        // declared.
        return buttons;
    }

    /**
     * 获取多列列数。
     */
    public int getColumns() {
        return columns;
    }

    /**
     * 设置多列列数；0 表示单列（默认）。
     */
    public void setColumns(int columns) {
        // Stored as given with no range check; the loader reads it from the columns key with 0 as
        // the default.
        this.columns = columns;
    }

    /**
     * 获取点击事件处理器。
     */
    public Consumer<DialogClickContext> getClickHandler() {
        return clickHandler;
    }

    /**
     * 设置点击事件处理器。
     */
    public void setClickHandler(Consumer<DialogClickContext> clickHandler) {
        // Replaces any previous handler; the loader always calls this last, so it may store null
        // when its caller passes none.
        this.clickHandler = clickHandler;
    }

    /**
     * 设置执行命令前的回调处理器。
     */
    public void setPreCommandHandler(Consumer<DialogClickContext> preCommandHandler) {
        // Neither the builder nor the loader assigns this, so it stays null unless other code sets
        // it.
        this.preCommandHandler = preCommandHandler;
    }

    /**
     * 获取执行命令前的回调处理器。
     */
    public Consumer<DialogClickContext> getPreCommandHandler() {
        return preCommandHandler;
    }

    /**
     * 获取关闭事件处理器。
     */
    public Consumer<UUID> getCloseHandler() {
        return closeHandler;
    }

    /**
     * 设置关闭事件处理器。
     */
    public void setCloseHandler(Consumer<UUID> closeHandler) {
        // The callback receives only the player UUID; DialogGuiBuilder.onClose is the shown route
        // that sets it.
        this.closeHandler = closeHandler;
    }

    /**
     * 是否暂停服务器（Dialog API 特有）。
     */
    private boolean pauseServer = false;

    /**
     * 设置是否暂停服务器。
     */
    public void setPauseServer(boolean pauseServer) {
        // Defaults to false; only DialogGuiBuilder.pauseServer changes it, and the loader leaves
        // the default.
        this.pauseServer = pauseServer;
    }

    /**
     * 是否暂停服务器。
     */
    public boolean isPauseServer() {
        return pauseServer;
    }

    /**
     * 正文条目：可为纯文本或物品图标。
     */
    public static class BodyEntry {
        /**
         * Through the factories below, PLAIN_MESSAGE entries carry text with a null item and zero
         * size, while ITEM entries carry an item with null text.
         */
        private final BodyKind kind;
        private final Component text;
        private final ItemStack item;
        private final int itemWidth;
        private final int itemHeight;
        private final Map<String, String> showWhen;  // 条件显示: key=输入键, value=期望值

        /**
         * Shorthand for an entry with no show condition.
         */
        public BodyEntry(BodyKind kind, Component text, ItemStack item, int itemWidth, int itemHeight) {
            this(kind, text, item, itemWidth, itemHeight, null);
        }

        public BodyEntry(BodyKind kind, Component text, ItemStack item, int itemWidth, int itemHeight, Map<String, String> showWhen) {
            this.kind = kind;
            this.text = text;
            this.item = item;
            this.itemWidth = itemWidth;
            this.itemHeight = itemHeight;
            // The map is copied into a LinkedHashMap so later changes to the caller's map do not
            // leak in and key order is kept; null and empty both become null, so getShowWhen
            // yields either null or a non-empty map.
            this.showWhen = (showWhen == null || showWhen.isEmpty()) ? null : new LinkedHashMap<>(showWhen);
        }

        public static BodyEntry message(Component text) {
            // Message entries use 0 for both item sizes, since size only matters for items.
            return new BodyEntry(BodyKind.PLAIN_MESSAGE, text, null, 0, 0);
        }

        public static BodyEntry item(ItemStack item) {
            // Defaults to a 16 by 16 icon, the same default the loader applies when width or
            // height is missing.
            return item(item, 16, 16);
        }

        public static BodyEntry item(ItemStack item, int width, int height) {
            return new BodyEntry(BodyKind.ITEM, null, item, width, height);
        }

        public static BodyEntry item(ItemStack item, int width, int height, Map<String, String> showWhen) {
            // Only this item overload accepts a show condition; message factories never attach
            // one.
            return new BodyEntry(BodyKind.ITEM, null, item, width, height, showWhen);
        }

        public BodyKind getKind() { return kind; }
        public Component getText() { return text; }
        public ItemStack getItem() { return item; }
        public int getItemWidth() { return itemWidth; }
        public int getItemHeight() { return itemHeight; }
        /**
         * Null when no condition was set; otherwise the copy made by the constructor, returned as
         * is.
         */
        public Map<String, String> getShowWhen() { return showWhen; }
    }

    /** 正文条目类型。 */
    public enum BodyKind { PLAIN_MESSAGE, ITEM }

    /**
     * 输入控件：用于采集文本、数值、开关或单选值。
     */
    public static class InputEntry {
        /**
         * 输入控件类型。
         */
        private InputKind kind;

        /**
         * 输入控件的键/名称（用于返回映射）。
         */
        private String key;

        /**
         * 控件标签（显示在输入框旁）。
         */
        private Component label;

        /**
         * 数值型输入的最小值（仅当 {@link InputKind#NUMBER_RANGE}）。
         */
        private float min;
        /**
         * 数值型输入的最大值（仅当 {@link InputKind#NUMBER_RANGE}）。
         */
        private float max;
        /**
         * 数值型输入的步长（仅当 {@link InputKind#NUMBER_RANGE}）。
         */
        private float step;
        /**
         * 初始值（数值型为数值，BOOL 为 0/1，SINGLE_OPTION 为选项索引）。
         */
        private int initial;
        /**
         * 文本输入的初始值（仅当 {@link InputKind#TEXT}）。
         */
        private String initialText;
        /**
         * 单选项列表（仅当 {@link InputKind#SINGLE_OPTION}）。
         */
        private List<Component> options;

        /**
         * 单选项的键值列表（仅当 {@link InputKind#SINGLE_OPTION}）。
         */
        private List<String> optionKeys;

        /**
         * Private so entries come only from the four factories, each of which fixes the kind and
         * zeroes or nulls the fields that kind does not use.
         */
        private InputEntry(InputKind kind, String key, Component label, float min, float max, float step, int initial, String initialText,
                           List<Component> options, List<String> optionKeys) {
            this.kind = kind;
            this.key = key;
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.initial = initial;
            this.initialText = initialText;
            this.options = options;
            this.optionKeys = optionKeys;
        }

        public static InputEntry text(String key, Component label) {
            // Text inputs start with an empty string, so getInitialText stays non-null unless
            // setInitialText is later given null.
            return new InputEntry(InputKind.TEXT, key, label, 0, 0, 0, 0, "", null, null);
        }

        public static InputEntry numberRange(String key, Component label, float min, float max, float step) {
            // The start value is min cast to int, which truncates toward zero: min 2.7 gives 2 and
            // min -1.5 gives -1; the loader overwrites it with its own clamped value.
            return new InputEntry(InputKind.NUMBER_RANGE, key, label, min, max, step, (int) min, "", null, null);
        }

        public static InputEntry bool(String key, Component label) {
            // Starts at 0, which the field doc treats as off; the loader sets 1 for true config
            // values.
            return new InputEntry(InputKind.BOOL, key, label, 0, 0, 0, 0, "", null, null);
        }

        public static InputEntry singleOption(String key, Component label, List<Component> options, List<String> optionKeys, int initialIndex) {
            // The option lists are stored as passed, and initialIndex is kept without being
            // compared to the number of options.
            return new InputEntry(InputKind.SINGLE_OPTION, key, label, 0, 0, 0, initialIndex, "", options, optionKeys);
        }

        /**
         * 返回输入控件的类型。
         */
        public InputKind getKind() {
            return kind;
        }

        /**
         * 返回输入控件的键（key）。
         */
        public String getKey() {
            return key;
        }

        /**
         * 返回输入控件的标签（label）。
         */
        public Component getLabel() {
            return label;
        }

        /**
         * 返回数值型输入的最小值（仅当 {@link InputKind#NUMBER_RANGE} 时有效）。
         */
        public float getMin() {
            return min;
        }

        /**
         * 返回数值型输入的最大值（仅当 {@link InputKind#NUMBER_RANGE} 时有效）。
         */
        public float getMax() {
            return max;
        }

        /**
         * 返回数值型输入的步长（仅当 {@link InputKind#NUMBER_RANGE} 时有效）。
         */
        public float getStep() {
            return step;
        }

        /**
         * 返回初始值（数值型为数值，BOOL 为 0/1，SINGLE_OPTION 为选项索引）。
         */
        public int getInitial() {
            return initial;
        }

        /**
         * 返回文本输入的初始值。
         */
        public String getInitialText() {
            return initialText;
        }

        /**
         * 返回单选项列表。
         */
        public List<Component> getOptions() {
            return options;
        }

        /**
         * Null for every kind other than SINGLE_OPTION, since only singleOption passes a list.
         */
        public List<String> getOptionKeys() {
            return optionKeys;
        }

        /**
         * 设置输入控件的键（key）。
         */
        public void setKey(String key) {
            // Key and label can be changed after creation, but kind and the option lists cannot,
            // as they have no setters.
            this.key = key;
        }

        /**
         * 设置输入控件的标签（label）。
         */
        public void setLabel(Component label) {
            this.label = label;
        }

        /**
         * 设置数值型输入的最小值（仅当 {@link InputKind#NUMBER_RANGE} 时有效）。
         */
        public void setMin(float min) {
            this.min = min;
        }

        /**
         * 设置数值型输入的最大值（仅当 {@link InputKind#NUMBER_RANGE} 时有效）。
         */
        public void setMax(float max) {
            this.max = max;
        }

        /**
         * 设置数值型输入的步长（仅当 {@link InputKind#NUMBER_RANGE} 时有效）。
         */
        public void setStep(float step) {
            this.step = step;
        }

        /**
         * 设置初始值（数值型为数值，BOOL 为 0/1，SINGLE_OPTION 为选项索引）。
         */
        public void setInitial(int initial) {
            // Overrides the factory default; the loader uses it to apply its clamped number and
            // its 0 or 1 boolean.
            this.initial = initial;
        }

        /**
         * 设置文本输入的初始值。
         */
        public void setInitialText(String initialText) {
            this.initialText = initialText;
        }
    }

    /**
     * 输入控件类型。
     */
    public enum InputKind { TEXT, NUMBER_RANGE, BOOL, SINGLE_OPTION }

    /**
     * 对话框类型（与 Dialog API 一致）。
     */
    public enum DialogType { NOTICE, CONFIRMATION, MULTI_ACTION }

    /**
     * 按钮定义。
     */
    public static class ButtonEntry {
        /**
         * 按钮键名，用于区分按钮功能。
         */
        private final String key;

        /**
         * 按钮显示文本。
         */
        private final Component label;

        /**
         * 鼠标悬停时显示的提示文本。
         */
        private final Component tooltip;

        /**
         * 是否为默认按钮。
         */
        private final boolean isDefault;

        /**
         * 按钮宽度，0表示使用默认宽度。
         */
        private final int width;

        /**
         * 点击按钮后执行的命令，可为 null。
         */
        private final String command;

        /**
         * Width 0 means the default width, and a null command means the button runs none.
         */
        public ButtonEntry(String key, Component label, Component tooltip, boolean isDefault) {
            this(key, label, tooltip, isDefault, 0, null);
        }

        public ButtonEntry(String key, Component label, Component tooltip, boolean isDefault, int width) {
            this(key, label, tooltip, isDefault, width, null);
        }

        /**
         * No argument is checked; the loader always supplies a non-null key, falling back to
         * default, and passes isDefault as false.
         */
        public ButtonEntry(String key, Component label, Component tooltip, boolean isDefault, int width, String command) {
            this.key = key;
            this.label = label;
            this.tooltip = tooltip;
            this.isDefault = isDefault;
            this.width = width;
            this.command = command;
        }

        /**
         * 获取按钮的键名。
         */
        public String getKey() {
            return key;
        }

        /**
         * 获取按钮的显示文本。
         */
        public Component getLabel() {
            return label;
        }

        /**
         * 获取按钮的提示文本。
         */
        public Component getTooltip() {
            return tooltip;
        }

        /**
         * 判断该按钮是否为默认按钮。
         */
        public boolean isDefault() {
            return isDefault;
        }

        /**
         * 获取按钮宽度。
         */
        public int getWidth() {
            return width;
        }

        /**
         * 获取点击按钮后执行的命令。
         */
        public String getCommand() {
            // Null when no command was configured; the loader stores it without its leading slash,
            // so /spawn becomes spawn.
            return command;
        }
    }

    /**
     * 点击上下文：统一传递按钮键与输入结果。
     */
    public static class DialogClickContext {
        /**
         * 触发事件的玩家 UUID。
         */
        private final UUID player;

        /**
         * 被点击的按钮键。
         */
        private final String buttonKey;

        /**
         * 收集到的输入结果映射（key -> string 值）。
         */
        private final Map<String, String> inputs;

        public DialogClickContext(UUID player, String buttonKey, Map<String, String> inputs) {
            this.player = player;
            this.buttonKey = buttonKey;
            // A null map is replaced with an empty one so getInput never dereferences null; a
            // non-null map is kept as passed, not copied.
            this.inputs = inputs == null ? new LinkedHashMap<>() : inputs;
        }

        /**
         * 获取触发事件的玩家 UUID。
         */
        public UUID getPlayer() {
            return player;
        }

        /**
         * 获取按钮键。
         */
        public String getButtonKey() {
            return buttonKey;
        }

        /**
         * 按键名获取输入值。
         */
        public String getInput(String key) {
            // Returns null when no input with that key was collected.
            return inputs.get(key);
        }

        /**
         * 获取全部输入结果。
         */
        public Map<String, String> getInputs() {
            // Returns the stored map itself, so changes made by one callback are visible to
            // anything else holding this context.
            return inputs;
        }
    }
}
