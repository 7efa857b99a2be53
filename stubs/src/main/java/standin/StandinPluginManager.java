// Stand-in host: plugin registry and event dispatch by reflection over @EventHandler methods.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class StandinPluginManager implements PluginManager {
    private final StandinServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private record Handler(Class<?> eventType, EventPriority priority, boolean ignoreCancelled,
                           Listener listener, Method method, Plugin plugin) {}

    StandinPluginManager(StandinServer server) { this.server = server; }

    synchronized void addPlugin(Plugin p) { plugins.put(p.getName().toLowerCase(), p); }

    synchronized List<Plugin> pluginList() { return new ArrayList<>(plugins.values()); }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return name == null ? null : plugins.get(name.replace(' ', '_').toLowerCase());
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // This stub throws IllegalStateException, where Bukkit throws IllegalPluginAccessException
        // when a disabled plugin registers a listener.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        for (Method m : allMethods(listener.getClass())) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \""
                        + m.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            m.setAccessible(true);
            handlers.add(new Handler(m.getParameterTypes()[0], eh.priority(), eh.ignoreCancelled(), listener, m, plugin));
        }
    }

    private static List<Method> allMethods(Class<?> c) {
        List<Method> out = new ArrayList<>();
        for (Method m : c.getMethods()) out.add(m);
        for (Method m : c.getDeclaredMethods()) if (!out.contains(m)) out.add(m);
        return out;
    }

    void unregisterAll(Plugin plugin) {
        handlers.removeIf(h -> h.plugin == plugin);
    }

    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        List<Handler> list = new ArrayList<>();
        for (Handler h : handlers) if (h.eventType.isInstance(event)) list.add(h);
        list.sort(Comparator.comparing(Handler::priority));
        for (Handler h : list) {
            if (!h.plugin.isEnabled()) continue;
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException ex) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + h.plugin.getDescription().getFullName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName(), ex);
            }
        }
    }

    /**
     * No PluginDisableEvent is fired on this path, unlike Bukkit, which raises one when a plugin
     * is disabled.
     */
    void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        try {
            if (plugin instanceof JavaPlugin jp) jp.setEnabled(false);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), ex);
        }
        server.scheduler().cancelTasks(plugin);
        server.servicesManager().unregisterAll(plugin);
        unregisterAll(plugin);
    }
}
