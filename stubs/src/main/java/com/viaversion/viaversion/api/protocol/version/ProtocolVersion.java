// Stand-in for the ViaVersion API: a client protocol number with its game versions.
package com.viaversion.viaversion.api.protocol.version;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProtocolVersion {
    private static final Map<Integer, ProtocolVersion> KNOWN = new ConcurrentHashMap<>();
    private static final ProtocolVersion UNKNOWN = new ProtocolVersion(-1, "UNKNOWN");

    static {
        register(47, "1.8.x");
        register(107, "1.9");
        register(108, "1.9.1");
        register(109, "1.9.2");
        register(110, "1.9.3-1.9.4");
        register(210, "1.10.x");
        register(315, "1.11");
        register(316, "1.11.1-1.11.2");
        register(335, "1.12");
        register(338, "1.12.1");
        register(340, "1.12.2");
        register(393, "1.13");
        register(401, "1.13.1");
        register(404, "1.13.2");
        register(477, "1.14");
        register(480, "1.14.1");
        register(485, "1.14.2");
        register(490, "1.14.3");
        register(498, "1.14.4");
        register(573, "1.15");
        register(575, "1.15.1");
        register(578, "1.15.2");
        register(735, "1.16");
        register(736, "1.16.1");
        register(751, "1.16.2");
        register(753, "1.16.3");
        register(754, "1.16.4-1.16.5");
        register(755, "1.17");
        register(756, "1.17.1");
        register(757, "1.18-1.18.1");
        register(758, "1.18.2");
        register(759, "1.19");
        register(760, "1.19.1-1.19.2");
        register(761, "1.19.3");
        register(762, "1.19.4");
        register(763, "1.20-1.20.1");
        register(764, "1.20.2");
        register(765, "1.20.3-1.20.4");
        register(766, "1.20.5-1.20.6");
        register(767, "1.21-1.21.1");
        register(768, "1.21.2-1.21.3");
        register(769, "1.21.4");
        register(770, "1.21.5");
        register(771, "1.21.6");
        register(772, "1.21.7-1.21.8");
        register(773, "1.21.9-1.21.10");
    }

    private final int version;
    private final String name;

    private ProtocolVersion(int version, String name) {
        this.version = version;
        this.name = name;
    }

    private static void register(int version, String name) {
        KNOWN.put(version, new ProtocolVersion(version, name));
    }

    /** The known version with that number, or a version that is not known. */
    public static ProtocolVersion getProtocol(int version) {
        ProtocolVersion v = KNOWN.get(version);
        return v != null ? v : version == -1 ? UNKNOWN : new ProtocolVersion(version, "Unknown (" + version + ")");
    }

    public int getVersion() { return version; }
    public boolean isKnown() { return KNOWN.get(version) == this; }

    @Override
    public String toString() { return name + " (" + version + ")"; }
}
