// Stand-in for the Paper API: marker class only (its presence means "Paper"); never fired.
package io.papermc.paper.event.player;

import org.bukkit.event.Event;

public class AsyncChatEvent extends Event {

    public AsyncChatEvent() {
        super(true);
    }
}
