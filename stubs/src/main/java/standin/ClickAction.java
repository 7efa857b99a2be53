// Stand-in host: what clicking a numbered part does (run a command, or run an adventure callback).
package standin;

import java.util.function.Consumer;

import net.kyori.adventure.audience.Audience;

public record ClickAction(String command, Consumer<Audience> callback) {
    public String label() { return callback != null ? "(callback)" : command; }
}
