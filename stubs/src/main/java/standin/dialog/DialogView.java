// Stand-in host: prints a Paper dialog as text lines and presses its buttons.
package standin.dialog;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.inventory.ItemStack;

public final class DialogView {

    // How often each custom-click action has run (ClickCallback.Options.uses limits it).
    private static final Map<DialogAction, Integer> USES = Collections.synchronizedMap(new WeakHashMap<>());

    private DialogView() {}

    /** The dialog as printable lines: title, body, inputs, then buttons numbered from 1. */
    public static List<String> render(Dialog d) {
        List<String> out = new ArrayList<>();
        out.add("(dialog) " + plain(d.base().title()));
        for (DialogBody body : d.base().body()) {
            ItemStack item = body.item();
            if (item != null) {
                String line = "[item " + item.getType() + " x" + item.getAmount() + "]";
                out.add(body.text() == null ? line : line + " " + plain(body.text()));
            } else {
                out.addAll(List.of(plain(body.text()).split("\n", -1)));
            }
        }
        for (DialogInput in : d.base().inputs()) {
            String line = "input " + in.key() + " (" + kindName(in) + ") label=" + plain(in.label())
                    + " initial=" + format(in.initial());
            if (in.kind() == DialogInput.Kind.NUMBER_RANGE) {
                line += " range=" + format(in.start()) + ".." + format(in.end());
                if (in.step() > 0) line += " step=" + format(in.step());
            }
            out.add(line);
        }
        List<ActionButton> buttons = d.type().buttons();
        for (int i = 0; i < buttons.size(); i++) {
            ActionButton b = buttons.get(i);
            String line = "#" + (i + 1) + " " + plain(b.label());
            if (b.tooltip() != null) line += " (hover: " + plain(b.tooltip()) + ")";
            out.add(line);
        }
        return out;
    }

    /**
     * Presses button buttonNumber (1-based, as rendered). Given values are parsed to each input's kind;
     * inputs not given keep their initial value. Runs the button's custom-click callback with those
     * values and who, unless the button has no action or its callback has used up its uses.
     */
    public static void press(Dialog d, int buttonNumber, Map<String, String> inputs, Audience who) {
        List<ActionButton> buttons = d.type().buttons();
        if (buttonNumber < 1 || buttonNumber > buttons.size()) {
            throw new IllegalArgumentException("no button #" + buttonNumber + " (dialog has " + buttons.size() + ")");
        }
        Map<String, Object> values = new HashMap<>();
        for (DialogInput in : d.base().inputs()) values.put(in.key(), in.initial());
        for (Map.Entry<String, String> e : inputs.entrySet()) {
            DialogInput in = find(d, e.getKey());
            values.put(in.key(), parse(in, e.getValue()));
        }
        DialogAction action = buttons.get(buttonNumber - 1).action();
        if (action == null || !takeUse(action)) return;
        action.callback().accept(new Response(values), who);
    }

    private static boolean takeUse(DialogAction action) {
        int limit = action.options().uses();
        // Only the use count from the callback options is enforced here; the lifetime after which
        // Adventure's click callbacks expire is ignored, so a callback stays usable for as long as
        // it has uses left.
        synchronized (USES) {
            int used = USES.getOrDefault(action, 0);
            if (limit >= 0 && used >= limit) return false;
            USES.put(action, used + 1);
            return true;
        }
    }

    private static DialogInput find(Dialog d, String key) {
        for (DialogInput in : d.base().inputs()) {
            if (in.key().equals(key)) return in;
        }
        throw new IllegalArgumentException("dialog has no input '" + key + "'");
    }

    private static Object parse(DialogInput in, String value) {
        switch (in.kind()) {
            // The value is clamped to the range but not snapped to the step, so a pressed value
            // can fall between the slider's steps, which the client does not allow.
            case NUMBER_RANGE: {
                float f;
                try {
                    f = Float.parseFloat(value);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("input '" + in.key() + "' needs a number: " + value);
                }
                // The client's slider cannot leave the range.
                return Math.max(in.start(), Math.min(in.end(), f));
            }
            case BOOL:
                if (value.equalsIgnoreCase("true")) return Boolean.TRUE;
                if (value.equalsIgnoreCase("false")) return Boolean.FALSE;
                throw new IllegalArgumentException("input '" + in.key() + "' needs true or false: " + value);
            // Text values are taken as given, with no check against the input's maximum length or
            // its single-line or multiline setting, both of which the client enforces while the
            // player types.
            default:
                return value;
        }
    }

    private static String kindName(DialogInput in) {
        switch (in.kind()) {
            case NUMBER_RANGE: return "number";
            case BOOL: return "bool";
            default: return "text";
        }
    }

    private static String format(Object v) {
        String s = String.valueOf(v);
        if (v instanceof Float && s.endsWith(".0")) s = s.substring(0, s.length() - 2);
        return s;
    }

    /** Component as plain text, colour codes removed. */
    static String plain(Component c) {
        return LegacyComponentSerializer.legacySection().serialize(c).replaceAll("§.", "");
    }

    private record Response(Map<String, Object> values) implements DialogResponseView {
        @Override
        public String getText(String key) {
            return values.get(key) instanceof String s ? s : null;
        }

        @Override
        public Float getFloat(String key) {
            return values.get(key) instanceof Float f ? f : null;
        }

        @Override
        public Boolean getBoolean(String key) {
            return values.get(key) instanceof Boolean b ? b : null;
        }
    }
}
