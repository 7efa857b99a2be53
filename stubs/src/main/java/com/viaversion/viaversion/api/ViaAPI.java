// Stand-in for the ViaVersion API: client protocol versions of connected players.
package com.viaversion.viaversion.api;

import java.util.UUID;

import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

public interface ViaAPI<T> {
    ProtocolVersion getPlayerProtocolVersion(UUID uuid);
}
