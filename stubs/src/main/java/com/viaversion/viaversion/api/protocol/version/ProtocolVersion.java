// Stand-in for the ViaVersion API: a client protocol number.
package com.viaversion.viaversion.api.protocol.version;

import java.util.Set;

public class ProtocolVersion {
    /** Protocol numbers of released clients, 1.8 to 1.21.10. */
    private static final Set<Integer> KNOWN = Set.of(47, 107, 108, 109, 110, 210, 315, 316, 335, 338, 340, 393, 401,
            404, 477, 480, 485, 490, 498, 573, 575, 578, 735, 736, 751, 753, 754, 755, 756, 757, 758, 759, 760, 761,
            762, 763, 764, 765, 766, 767, 768, 769, 770, 771, 772, 773);

    private final int version;

    private ProtocolVersion(int version) {
        this.version = version;
    }

    /** A version with that number; it is known when a released client uses it. */
    public static ProtocolVersion getProtocol(int version) {
        return new ProtocolVersion(version);
    }

    public int getVersion() { return version; }
    public boolean isKnown() { return KNOWN.contains(version); }
}
