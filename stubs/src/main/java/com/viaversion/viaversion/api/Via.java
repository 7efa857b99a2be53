// Stand-in for the ViaVersion API: static access to the API object.
package com.viaversion.viaversion.api;

public final class Via {
    private static volatile ViaAPI<?> api;

    private Via() {}

    public static ViaAPI<?> getAPI() {
        if (api == null) throw new IllegalArgumentException("ViaVersion has not loaded the platform yet");
        return api;
    }

    /** Set by the ViaVersion plugin when it is enabled. */
    public static void setAPI(ViaAPI<?> newApi) { api = newApi; }
}
