// Stand-in host: turns legacy text and bungee components into plain lines.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.ChatColor;

/**
 * Components are flattened into runs of text sharing one click/hover (children inherit them, as in
 * the client); each clickable run is followed by " [#n command]" and hover text by " {hover: ...}".
 */
public final class TextRender {
    private TextRender() {}

    private record Seg(String text, ClickAction click, String hover) {
        boolean sameStyle(Seg o) { return Objects.equals(click, o.click) && Objects.equals(hover, o.hover); }
    }

    /** Strips legacy colour codes. */
    public static String plain(String legacy) {
        return legacy == null ? "" : ChatColor.stripColor(legacy);
    }

    /** Bungee components as text; clickable parts get a number from clicks (or none when null). */
    public static String bungee(BaseComponent[] components, Function<ClickAction, Integer> clicks) {
        List<Seg> segs = new ArrayList<>();
        if (components != null) for (BaseComponent c : components) flatten(c, null, null, segs);
        return emit(segs, clicks);
    }

    private static void flatten(BaseComponent c, ClickAction click, String hover, List<Seg> out) {
        if (c == null) return;
        if (c.getClickEvent() != null) click = bungeeClick(c.getClickEvent());
        if (c.getHoverEvent() != null) hover = bungeeHover(c.getHoverEvent());
        // A translatable component contributes its raw key and drops its arguments, whereas the
        // client shows the translated text with those arguments filled in. Keybind, score,
        // selector and other component types contribute empty text here, although the client
        // displays text for them.
        String own = c instanceof net.md_5.bungee.api.chat.TextComponent t ? t.getText()
                : c instanceof net.md_5.bungee.api.chat.TranslatableComponent t ? t.getTranslate() : "";
        out.add(new Seg(plain(own), click, hover));
        if (c.getExtra() != null) for (BaseComponent e : c.getExtra()) flatten(e, click, hover, out);
    }

    private static ClickAction bungeeClick(net.md_5.bungee.api.chat.ClickEvent click) {
        String value = click.getValue();
        if (value == null || value.isEmpty()) return null;
        if (click.getAction() == net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND) return new ClickAction(value);
        return new ClickAction(click.getAction().name().toLowerCase() + ":" + value);
    }

    private static String bungeeHover(net.md_5.bungee.api.chat.HoverEvent h) {
        if (h.getContents() == null) return null;
        StringBuilder sb = new StringBuilder();
        for (Content content : h.getContents()) {
            // Only text hover contents are kept; item and entity hover contents, which the client
            // shows as tooltips, are dropped, so such a hover yields null.
            if (!(content instanceof Text t)) continue;
            Object v = t.getValue();
            if (v instanceof BaseComponent[] arr) sb.append(plain(BaseComponent.toPlainText(arr)));
            else if (v != null) sb.append(plain(String.valueOf(v)));
        }
        String s = sb.toString().replace("\n", " | ");
        return s.isBlank() ? null : s;
    }

    /**
     * Joins segments into runs of one style, line by line; whitespace-only segments join the run
     * before them.
     */
    private static String emit(List<Seg> segs, Function<ClickAction, Integer> clicks) {
        StringBuilder out = new StringBuilder();
        Seg run = null;
        StringBuilder text = new StringBuilder();
        for (Seg seg : segs) {
            String[] pieces = seg.text.split("\n", -1);
            for (int i = 0; i < pieces.length; i++) {
                if (i > 0) {
                    if (run != null) out.append(finish(run, text.toString(), clicks));
                    run = null;
                    text.setLength(0);
                    out.append('\n');
                }
                String piece = pieces[i];
                if (piece.isEmpty()) continue;
                if (run != null && (seg.sameStyle(run) || piece.isBlank())) {
                    text.append(piece);
                    continue;
                }
                if (run != null) out.append(finish(run, text.toString(), clicks));
                run = seg;
                text.setLength(0);
                text.append(piece);
            }
        }
        if (run != null) out.append(finish(run, text.toString(), clicks));
        return out.toString();
    }

    private static String finish(Seg style, String text, Function<ClickAction, Integer> clicks) {
        String core = text.stripTrailing();
        if (core.isBlank() || (style.click == null && style.hover == null)) return text;
        StringBuilder sb = new StringBuilder(core);
        if (style.click != null) {
            Integer n = clicks == null ? null : clicks.apply(style.click);
            sb.append(n == null ? " [" + style.click.command() + "]" : " [#" + n + " " + style.click.command() + "]");
        }
        if (style.hover != null) sb.append(" {hover: ").append(style.hover).append('}');
        return sb.append(text.substring(core.length())).toString();
    }

    /** Splits text into lines for printing. */
    public static List<String> lines(String text) {
        return List.of(text.split("\n", -1));
    }
}
