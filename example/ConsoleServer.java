// Example that plays the game server's part so the plugin can be started and used here; it runs on
// the stand-in in stubs/ and is not the game server.

import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.packets.player.ClientMovement;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.io.StandInClient;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the plugin named by manifest.json, creates one world and reads lines from standard input
 * until "quit": join NAME, leave, move X Y Z [YAW [PITCH]], time HH:MM, /minimap ..., ui, wait SECONDS; any
 * line may start with "as NAME" to act as that player instead of the one who joined last.
 */
public final class ConsoleServer {
    public static void main(String[] args) throws Exception {
        Path dataDir = Path.of(args.length > 0 ? args[0] : "data/MinimapPlugin");
        String manifest;
        try (InputStream in = ConsoleServer.class.getResourceAsStream("/manifest.json")) {
            manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher main = Pattern.compile("\"Main\"\\s*:\\s*\"([^\"]+)\"").matcher(manifest);
        if (!main.find()) throw new IllegalStateException("manifest.json names no Main class");
        JavaPlugin plugin = (JavaPlugin) Class.forName(main.group(1))
            .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(dataDir));
        plugin.start();
        World world = Universe.get().addWorld("default");

        Map<String, PlayerRef> players = new HashMap<>();
        PlayerRef last = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
            PlayerRef actor = last;
            if (line.startsWith("as ")) {
                String[] w = line.split("\\s+", 3);
                actor = players.get(w[1].toLowerCase(Locale.ROOT));
                line = w.length > 2 ? w[2] : "";
            }
            String[] w = line.split("\\s+");
            try {
                if (w[0].equals("join")) {
                    StandInClient client = new StandInClient(w[1], dataDir.resolve("client").resolve(w[1]));
                    last = Universe.get().connect(w[1], world, client);
                    players.put(w[1].toLowerCase(Locale.ROOT), last);
                    continue;
                }
                if (w[0].equals("wait")) {
                    Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
                    continue;
                }
                if (actor == null) {
                    System.out.println("No such player online; type join NAME first.");
                    continue;
                }
                switch (w[0]) {
                    case "leave" -> {
                        Universe.get().disconnect(actor);
                        players.values().remove(actor);
                        if (actor == last) last = null;
                    }
                    case "move" -> Universe.get().receive(actor, new ClientMovement(
                        new Position(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3])),
                        (float) Math.toRadians(w.length > 4 ? Double.parseDouble(w[4]) : 0),
                        (float) Math.toRadians(w.length > 5 ? Double.parseDouble(w[5]) : 0)));
                    case "ui" -> System.out.print(actor.getPacketHandler().getClient().describe());
                    case "time" -> {
                        String[] hm = w[1].split(":");
                        Instant t = Instant.ofEpochSecond(Integer.parseInt(hm[0]) * 3600L + Integer.parseInt(hm[1]) * 60L);
                        world.run(() -> world.getEntityStore().getStore()
                            .getResource(WorldTimeResource.getResourceType()).setGameTime(t)).join();
                    }
                    default -> {
                        if (line.startsWith("/")) CommandManager.dispatch(actor, line).join();
                        else System.out.println("Unknown line: " + line);
                    }
                }
            } catch (RuntimeException e) {
                System.out.println("Could not do '" + line + "': " + e);
            }
        }
        plugin.stop();
    }
}
