// Stand-in host: a plugin's logger, printing "[LEVEL] [Name] text" through the server.
package standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class PluginLogger extends Logger {
    public PluginLogger(Plugin plugin) {
        this("[" + plugin.getDescription().getName() + "] ");
    }

    /** A logger printing lines as "[LEVEL] " + prefix + text. */
    public PluginLogger(String prefix) {
        super(prefix.trim(), null);
        // Prints through its own handler here; Bukkit's PluginLogger uses the server logger as its
        // parent instead.
        setUseParentHandlers(false);
        // Records below INFO are dropped here; Bukkit's PluginLogger starts at level ALL.
        setLevel(Level.INFO);
        addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                String msg = r.getMessage();
                if (r.getParameters() != null && msg != null) {
                    try {
                        msg = java.text.MessageFormat.format(msg, r.getParameters());
                    } catch (IllegalArgumentException ignored) {
                        // keep the raw text
                    }
                }
                StringBuilder sb = new StringBuilder("[").append(r.getLevel().getName()).append("] ")
                        .append(prefix).append(msg);
                if (r.getThrown() != null) {
                    StringWriter sw = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(sw));
                    sb.append('\n').append(sw.toString().stripTrailing());
                }
                StandinServer.out(sb.toString());
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
    }
}
