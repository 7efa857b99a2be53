// Stand-in host: adventure click callbacks become custom click events the console can click.
package standin;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;

public class CallbackProvider implements ClickCallback.Provider {
    public static final Key KEY = Key.key("standin", "callback");
    private static final Map<String, Entry> CALLBACKS = new ConcurrentHashMap<>();
    private static final Map<String, ClickAction> ACTIONS = new ConcurrentHashMap<>();
    private static final AtomicInteger IDS = new AtomicInteger();

    private static final class Entry {
        final ClickCallback<Audience> callback;
        final Instant expires;
        int usesLeft;

        Entry(ClickCallback<Audience> callback, ClickCallback.Options options) {
            this.callback = callback;
            this.expires = Instant.now().plus(options.lifetime());
            this.usesLeft = options.uses();
        }
    }

    @Override
    public ClickEvent create(ClickCallback<Audience> callback, ClickCallback.Options options) {
        String id = String.valueOf(IDS.incrementAndGet());
        CALLBACKS.put(id, new Entry(callback, options));
        return ClickEvent.custom(KEY, id);
    }

    /** The callback behind a custom click event made here, as an action, or null. */
    public static ClickAction action(String id) {
        if (!CALLBACKS.containsKey(id)) return null;
        return ACTIONS.computeIfAbsent(id, k -> new ClickAction(null, who -> run(k, who)));
    }

    private static void run(String id, Audience who) {
        Entry e = CALLBACKS.get(id);
        if (e == null) return;
        synchronized (e) {
            if (Instant.now().isAfter(e.expires) || e.usesLeft == 0) {
                CALLBACKS.remove(id);
                ACTIONS.remove(id);
                return;
            }
            if (e.usesLeft > 0) e.usesLeft--;
        }
        e.callback.accept(who);
    }
}
