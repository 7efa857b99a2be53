// Stand-in for the Bukkit API: a configuration section kept in a map; values missing here fall back to the
// root's defaults configuration at the same full path.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemoryConfiguration root;
    private final String fullPath;

    /** Root constructor, only for MemoryConfiguration. */
    protected MemorySection() {
        this.root = (MemoryConfiguration) this;
        this.fullPath = "";
    }

    protected MemorySection(MemoryConfiguration root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    private String childPath(String path) {
        return fullPath.isEmpty() ? path : fullPath + "." + path;
    }

    protected Object getDefault(String path) {
        MemoryConfiguration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(childPath(path));
    }

    private ConfigurationSection getDefaultSection() {
        MemoryConfiguration defaults = root.getDefaults();
        if (defaults == null) {
            return null;
        }
        if (fullPath.isEmpty()) {
            return defaults;
        }
        Object o = defaults.get(fullPath);
        return o instanceof ConfigurationSection cs ? cs : null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        if (root.copyDefaultsEnabled()) {
            ConfigurationSection d = getDefaultSection();
            if (d != null) {
                out.addAll(d.getKeys(deep));
            }
        }
        collect(this, "", deep, out, null);
        return out;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (root.copyDefaultsEnabled()) {
            ConfigurationSection d = getDefaultSection();
            if (d != null) {
                out.putAll(d.getValues(deep));
            }
        }
        collect(this, "", deep, null, out);
        return out;
    }

    private static void collect(MemorySection s, String prefix, boolean deep, Set<String> keys, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : s.map.entrySet()) {
            String p = prefix + e.getKey();
            if (keys != null) {
                keys.add(p);
            }
            if (values != null) {
                values.put(p, e.getValue());
            }
            if (deep && e.getValue() instanceof MemorySection child) {
                collect(child, p + ".", true, keys, values);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isSet(String path) {
        return root.copyDefaultsEnabled() ? contains(path) : get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection s = this;
        String rest = path;
        int i;
        // Bukkit takes the path separator from the root's options, but here it is always '.'.
        while ((i = rest.indexOf('.')) >= 0) {
            Object o = s.map.get(rest.substring(0, i));
            if (!(o instanceof MemorySection child)) {
                return def;
            }
            s = child;
            rest = rest.substring(i + 1);
        }
        Object v = s.map.get(rest);
        return v == null ? def : v;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection s = this;
        String rest = path;
        int i;
        while ((i = rest.indexOf('.')) >= 0) {
            String key = rest.substring(0, i);
            Object o = s.map.get(key);
            if (o instanceof MemorySection child) {
                s = child;
            } else {
                if (value == null) {
                    return;
                }
                s = s.newChild(key);
            }
            rest = rest.substring(i + 1);
        }
        if (value == null) {
            s.map.remove(rest);
        } else if (value instanceof ConfigurationSection cs) {
            // Sections are copied, so the two configurations stay independent.
            MemorySection copy = s.newChild(rest);
            for (Map.Entry<String, Object> e : cs.getValues(false).entrySet()) {
                copy.set(e.getKey(), e.getValue());
            }
        } else if (value instanceof Map<?, ?> m) {
            MemorySection child = s.newChild(rest);
            for (Map.Entry<?, ?> e : m.entrySet()) {
                child.set(String.valueOf(e.getKey()), e.getValue());
            }
        } else {
            s.map.put(rest, value);
        }
    }

    private MemorySection newChild(String key) {
        MemorySection child = new MemorySection(root, childPath(key));
        map.put(key, child);
        return child;
    }

    public ConfigurationSection createSection(String path) {
        int i = path.lastIndexOf('.');
        if (i < 0) {
            return newChild(path);
        }
        String parent = path.substring(0, i);
        Object o = get(parent, null);
        MemorySection p = o instanceof MemorySection ms ? ms : (MemorySection) createSection(parent);
        return p.newChild(path.substring(i + 1));
    }

    private static boolean isScalar(Object o) {
        return o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character;
    }

    @Override
    public String getString(String path) {
        Object d = getDefault(path);
        return getString(path, isScalar(d) ? d.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path, def);
        // Bukkit returns toString of any non-null value here, lists included, while this stub
        // gives def for anything that is not a scalar.
        return isScalar(v) ? v.toString() : def;
    }

    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> l ? l : null);
    }

    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> l ? l : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (isScalar(o)) {
                    out.add(o.toString());
                }
            }
        }
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    out.add(m);
                }
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path, null);
        if (v != null) {
            return v instanceof ConfigurationSection cs ? cs : null;
        }
        // A section that only the defaults have is created here, so lookups inside it reach the defaults.
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** The section as nested plain maps (defaults included when copyDefaults is on), for saving. */
    public Map<String, Object> toPlainMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : getKeys(false)) {
            Object v = get(key);
            out.put(key, plain(v));
        }
        return out;
    }

    private static Object plain(Object v) {
        if (v instanceof MemorySection s) {
            return s.toPlainMap();
        }
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>(l.size());
            for (Object o : l) {
                out.add(plain(o));
            }
            return out;
        }
        return v;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
