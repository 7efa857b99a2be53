// Stand-in host: main class; reads console lines from stdin and runs them until "stop" or EOF.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Console {
    private Console() {}

    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args.length > 0 ? args[0] : ".");
        StandinServer server = StandinServer.start(dir);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            if (line.trim().equals("stop")) break;
            try {
                server.run(line);
            } catch (RuntimeException e) {
                System.out.println("[server] " + e);
            }
        }
        server.stop();
        System.out.flush();
        // Plugins may leave their own non-daemon threads behind.
        System.exit(0);
    }
}
