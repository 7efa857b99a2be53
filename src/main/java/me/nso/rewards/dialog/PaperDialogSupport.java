/*
 * Turns a DialogGui description into a Paper Dialog and shows it to a player. show checks the
 * title, then build joins two parts: a DialogBase from buildBase (title, body via convertBody,
 * inputs via convertInput) and a DialogType from buildType, whose buttons come from buildButton.
 * Each button carries a one-use custom-click callback. On click, extractInputs reads the response
 * back using the same gui's input keys and kinds, and the result goes to the gui's click handler,
 * or to its pre-command handler followed by a player command. Body and input entries with missing
 * data are dropped, while unknown kinds throw, which show turns into false.
 */
package me.nso.rewards.dialog;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import me.nso.rewards.NsoRewardsPlugin;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.entity.Player;

/**
 * Paper dialog 实现：把 {@link DialogGui} 数据模型转换为
 * {@link io.papermc.paper.registry.data.dialog} 相关类型，并通过
 * {@link Dialog} API 向玩家展示。
 */
public class PaperDialogSupport implements DialogSupport {

    /**
     * Used only for logging in show; a null value there just suppresses the warning.
     */
    private final NsoRewardsPlugin plugin;

    private PaperDialogSupport(NsoRewardsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Sole way to obtain an instance, as the constructor is private.
     */
    public static PaperDialogSupport create(NsoRewardsPlugin plugin) {
        return new PaperDialogSupport(plugin);
    }

    @Override
    public boolean isSupported() {
        // Reports support unconditionally; no runtime check of the dialog API is made.
        return true;
    }

    @Override
    public boolean show(Player player, DialogGui gui) {
        // A missing gui or title yields false without building anything, since the title is passed
        // straight to DialogBase.builder.
        if (gui == null || gui.getTitle() == null) return false;
        try {
            Dialog dialog = build(gui);
            player.showDialog(dialog);
            return true;
        } catch (Exception e) {
            // Any exception from conversion (including the IllegalStateException for unknown
            // kinds) or from showDialog is logged and reported as false rather than propagated.
            if (plugin != null) plugin.getLogger().warning("展示 Dialog 失败: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void close(Player player) {
        // Closing is best effort: every Throwable, not only Exception, is swallowed.
        try {
            player.closeInventory();
        } catch (Throwable ignored) {
            // 静默 —— 关闭只是尽力而为
        }
    }

    // ================= Builder 转换 =================

    /** 从 {@link DialogGui} 构建出 {@link Dialog}。 */
    private Dialog build(DialogGui gui) {
        // Base and type are fully converted before Dialog.create, so the factory lambda only
        // assigns the finished parts to the empty registry entry.
        DialogBase base = buildBase(gui);
        DialogType type = buildType(gui);
        return Dialog.create(factory -> {
            DialogRegistryEntry.Builder entry = factory.empty();
            entry.base(base);
            entry.type(type);
        });
    }

    /** 构建 {@link DialogBase}：标题 + 正文 + 输入项。 */
    private DialogBase buildBase(DialogGui gui) {
        DialogBase.Builder b = DialogBase.builder(gui.getTitle())
                .canCloseWithEscape(gui.isCanCloseWithEscape());

        // pause is set only when requested; otherwise the builder keeps its own default.
        if (gui.isPauseServer()) {
            b.pause(true);
        }

        // 正文
        List<DialogBody> bodies = new ArrayList<>();
        // Entries whose convertBody result is null (missing text or item) are skipped, and the
        // rest keep their order.
        for (DialogGui.BodyEntry e : gui.getBody()) {
            DialogBody converted = convertBody(e);
            if (converted != null) bodies.add(converted);
        }
        // body is only set when at least one entry converted, so an empty or all-null list leaves
        // the builder default.
        if (!bodies.isEmpty()) b.body(bodies);

        // 输入项
        List<DialogInput> inputs = new ArrayList<>();
        for (DialogGui.InputEntry in : gui.getInputs()) {
            DialogInput converted = convertInput(in);
            // Null results from convertInput, such as a missing key or label or a SINGLE_OPTION
            // input, are skipped.
            if (converted != null) inputs.add(converted);
        }
        if (!inputs.isEmpty()) b.inputs(inputs);

        return b.build();
    }

    private DialogBody convertBody(DialogGui.BodyEntry e) {
        switch (e.getKind()) {
            case PLAIN_MESSAGE:
                return e.getText() == null ? null : DialogBody.plainMessage(e.getText());
            case ITEM:
                if (e.getItem() == null) return null;
                // Item size is clamped to 1..256 on each axis, e.g. a width of 300 becomes 256 and
                // 0 becomes 1.
                int w = Math.max(1, Math.min(e.getItemWidth(), 256));
                int h = Math.max(1, Math.min(e.getItemHeight(), 256));
                // 不显示物品装饰，保留悬浮提示
                return DialogBody.item(e.getItem(), null, false, true, w, h);
            default:
                // Any kind other than the two handled ones throws; show catches it and returns
                // false.
                throw new IllegalStateException("Unexpected value: " + e.getKind());
        }
    }

    private DialogInput convertInput(DialogGui.InputEntry in) {
        // An input with no key or label is dropped instead of being passed to the builders.
        if (in == null || in.getKey() == null || in.getLabel() == null) return null;
        switch (in.getKind()) {
            case TEXT:
                return DialogInput.text(in.getKey(), in.getLabel())
                        .initial(in.getInitialText() == null ? "" : in.getInitialText())
                        .build();
            case NUMBER_RANGE: {
                // Bounds are reordered so start <= end: min 10 and max 0 give a 0..10 range.
                float start = Math.min(in.getMin(), in.getMax());
                float end = Math.max(in.getMin(), in.getMax());
                // A zero or negative step falls back to 1.
                float step = in.getStep() <= 0f ? 1f : in.getStep();
                float initial = in.getInitial();
                // The initial value is clamped into the range, e.g. 15 on 0..10 becomes 10 and -3
                // becomes 0.
                if (initial < start) initial = start;
                if (initial > end) initial = end;
                return DialogInput.numberRange(in.getKey(), in.getLabel(), start, end)
                        .initial(initial)
                        .step(step)
                        .build();
            }
            case BOOL:
                // The float initial doubles as the boolean default: any non-zero value starts the
                // toggle as true.
                return DialogInput.bool(in.getKey(), in.getLabel())
                        .initial(in.getInitial() != 0)
                        .build();
            // Returning null drops SINGLE_OPTION inputs, and extractInputs also ignores this kind.
            case SINGLE_OPTION: {
                // 暂不支持单选输入
                return null;
            }
            default:
                throw new IllegalStateException("Unexpected value: " + in.getKind());
        }
    }

    private DialogType buildType(DialogGui gui) {
        switch (gui.getType()) {
            case NOTICE: {
                // 有按钮时使用首个按钮，否则使用默认的通知按钮
                if (gui.getButtons().isEmpty()) return DialogType.notice();
                // Only the first button is used; any further buttons are ignored for a notice.
                return DialogType.notice(buildButton(gui.getButtons().get(0), gui));
            }
            case CONFIRMATION: {
                List<DialogGui.ButtonEntry> btns = gui.getButtons();
                // The first two buttons become yes and no; a missing one is replaced by the no-op
                // defaults, and a third or later button is ignored.
                ActionButton yes = btns.isEmpty() ? defaultYes() : buildButton(btns.get(0), gui);
                ActionButton no = btns.size() < 2 ? defaultNo() : buildButton(btns.get(1), gui);
                return DialogType.confirmation(yes, no);
            }
            case MULTI_ACTION: {
                List<ActionButton> actions = new ArrayList<>();
                for (DialogGui.ButtonEntry btn : gui.getButtons()) {
                    actions.add(buildButton(btn, gui));
                }
                int columns = gui.getColumns();
                // With no positive column count it is derived from the button count: 0 or 1
                // buttons give 1, 2 to 3 give 2, 4 or more give 3, so 5 buttons lay out in 3
                // columns.
                if (columns <= 0) {
                    if (actions.isEmpty()) columns = 1;
                    else if (actions.size() == 1) columns = 1;
                    else if (actions.size() <= 3) columns = 2;
                    else columns = 3;
                }
                // No exit action is passed to the multi-action type.
                return DialogType.multiAction(actions, null, columns);
            }
            default:
                throw new IllegalStateException("Unexpected value: " + gui.getType());
        }
    }

    /** 单个按钮转 {@link ActionButton}，带上 clickHandler 或 command。 */
    private ActionButton buildButton(DialogGui.ButtonEntry e, DialogGui gui) {
        ActionButton.Builder b = ActionButton.builder(e.getLabel());
        if (e.getTooltip() != null) b.tooltip(e.getTooltip());
        if (e.getWidth() > 0) b.width(e.getWidth());

        // A null button key is reported to handlers as "default", so several unkeyed buttons share
        // that key.
        String btnKey = e.getKey() == null ? "default" : e.getKey();
        String btnCommand = e.getCommand();

        // 两路分支：命令按钮 vs 点击处理器
        if (btnCommand != null && !btnCommand.isEmpty()) {
            // 命令按钮：通过 player.performCommand 执行命令
            Consumer<DialogGui.DialogClickContext> preCmd = gui.getPreCommandHandler();
            // The callback may fire at most once (uses(1)); it ignores non-player or offline
            // audiences, runs the pre-command handler, if any, with the submitted inputs, and only
            // then has the player perform the command.
            b.action(DialogAction.customClick((response, audience) -> {
                if (!(audience instanceof Player p) || !p.isOnline()) return;
                // 先把 response 结构化转换并调用 pre-command 处理器，再执行命令。
                if (preCmd != null) {
                    UUID uuid = resolveUuid(audience);
                    Map<String, String> inputMap = extractInputs(response, gui);
                    preCmd.accept(new DialogGui.DialogClickContext(uuid, btnKey, inputMap));
                }
                p.performCommand(btnCommand);
            }, ClickCallback.Options.builder().uses(1).build()));
            // A command button returns here, so the gui's click handler is never attached to it.
            return b.build();
        }

        // 纯点击处理器按钮
        Consumer<DialogGui.DialogClickContext> onClick = gui.getClickHandler();
        // Unlike the command branch, this runs for any audience, so the context's UUID is null
        // when the clicker is not a Player; a null click handler makes the click a no-op.
        b.action(DialogAction.customClick((response, audience) -> {
            if (onClick == null) return;
            UUID uuid = resolveUuid(audience);
            Map<String, String> inputMap = extractInputs(response, gui);
            onClick.accept(new DialogGui.DialogClickContext(uuid, btnKey, inputMap));
        }, ClickCallback.Options.builder().uses(1).build()));
        return b.build();
    }

    /**
     * Non-player audiences map to a null UUID.
     */
    private UUID resolveUuid(Audience audience) {
        if (audience instanceof Player p) return p.getUniqueId();
        return null;
    }

    /**
     * 将 {@link DialogResponseView} 从输入项键转换为字符串 map，以便调用方轻松获取每个字段值。
     * 调用方可手动反向映射 —— 不做强制类型推断。
     */
    private Map<String, String> extractInputs(DialogResponseView response, DialogGui gui) {
        // Insertion order follows gui.getInputs(), and a null response or gui gives an empty map.
        Map<String, String> map = new LinkedHashMap<>();
        if (response == null || gui == null) return map;
        for (DialogGui.InputEntry in : gui.getInputs()) {
            String key = in.getKey();
            if (key == null) continue;
            switch (in.getKind()) {
                case TEXT: {
                    String v = response.getText(key);
                    // Fields the response lacks are left out of the map rather than stored as
                    // null.
                    if (v != null) map.put(key, v);
                    break;
                }
                case NUMBER_RANGE: {
                    Float v = response.getFloat(key);
                    if (v != null) {
                        // 去除尾部 .0 保持简洁输出
                        String s = String.valueOf(v);
                        // String.valueOf(5.0f) is "5.0" and becomes "5", while 2.5f stays "2.5".
                        if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
                        map.put(key, s);
                    }
                    break;
                }
                case BOOL: {
                    Boolean v = response.getBoolean(key);
                    // Booleans are stored as "true" or "false".
                    if (v != null) map.put(key, String.valueOf(v));
                    break;
                }
                // SINGLE_OPTION and any other kind add nothing.
                default:
                    break;
            }
        }
        return map;
    }

    /** 默认"确定"按钮，仅当 CONFIRMATION 调用方未定义第一个按钮时使用。 */
    private ActionButton defaultYes() {
        // Fallback "yes" button; its callback is empty, so clicking runs no plugin logic.
        return ActionButton.builder(Component.text("确定"))
                .action(DialogAction.customClick(
                        (r, aud) -> {
                        }, // 空操作
                        ClickCallback.Options.builder().uses(1).build()))
                .build();
    }

    /**
     * Fallback "no" button for CONFIRMATION when fewer than two buttons are given; its click does
     * nothing.
     */
    private ActionButton defaultNo() {
        return ActionButton.builder(Component.text("取消"))
                .action(DialogAction.customClick(
                        (r, aud) -> {
                        },
                        ClickCallback.Options.builder().uses(1).build()))
                .build();
    }
}
