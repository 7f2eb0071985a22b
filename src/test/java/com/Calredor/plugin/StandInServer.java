/*
 * Starts the plugin the way the server does and then acts as players: it connects them to a world
 * of its own, sends them commands and movement, and reads what their clients received. A static
 * block copies everything printed to System.out into a shared line list, and logMark and logSince
 * let a test read only the lines printed after a given point. Each instance records the players it
 * joined, so close can make them leave before stopping the plugin.
 */
package com.Calredor.plugin;

import static org.junit.jupiter.api.Assertions.fail;

import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.packets.player.ClientMovement;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.io.StandInClient;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Test side of the game server stand-in: starts the plugin as the server does and acts as players. */
public final class StandInServer implements AutoCloseable {
    public static final String HUD = "minimap_hud";
    /**
     * The Universe is shared between instances, so each server names its world test-1, test-2 and
     * so on.
     */
    private static final AtomicInteger WORLDS = new AtomicInteger();
    /**
     * A copy-on-write list is used because plugin threads append lines while test threads copy
     * them.
     */
    private static final List<String> LOG = new java.util.concurrent.CopyOnWriteArrayList<>();

    static {
        PrintStream original = System.out;
        // Every byte is still passed to the original stream. Bytes are buffered until a newline,
        // and the line is then stored without it.
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                original.write(b);
                if (b == '\n') {
                    LOG.add(line.toString());
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        }, true));
    }

    public final Path dataDir;
    public final MinimapPlugin plugin;
    public final World world;
    private final List<PlayerRef> joined = new ArrayList<>();

    public StandInServer(Path dataDir) {
        this.dataDir = dataDir;
        // The plugin is created and started before the world is added, in the same order as
        // ConsoleServer.
        this.plugin = new MinimapPlugin(new JavaPluginInit(dataDir));
        plugin.start();
        this.world = Universe.get().addWorld("test-" + WORLDS.incrementAndGet());
    }

    /** Starts the plugin after writing these server-wide settings. */
    public static StandInServer withSettings(Path dataDir, String properties) throws IOException {
        Files.createDirectories(dataDir);
        Files.writeString(dataDir.resolve("config.properties"), properties);
        return new StandInServer(dataDir);
    }

    public PlayerRef join(String name) {
        // Unlike ConsoleServer's clients, these clients are given no folder of their own.
        PlayerRef p = Universe.get().connect(name, world, new StandInClient(name, null));
        joined.add(p);
        return p;
    }

    /** Joins and waits until the player's minimap HUD is on screen and drawn once. */
    public PlayerRef joinWithHud(String name) {
        PlayerRef p = join(name);
        // The clock label is set only once a tick has drawn, so its text shows the HUD has been
        // drawn.
        waitFor(() -> hud(p, "#TimeLabel.Text") != null, "the HUD of " + name);
        return p;
    }

    public void leave(PlayerRef p) {
        Universe.get().disconnect(p);
        // The player is removed from the list so close does not make them leave a second time.
        joined.remove(p);
    }

    /**
     * The command is joined, so lastChat sees its reply as soon as this returns.
     */
    public void command(PlayerRef p, String line) { CommandManager.dispatch(p, line).join(); }

    public void move(PlayerRef p, double x, double y, double z, double yawDegrees, double pitchDegrees) {
        Universe.get().receive(p, new ClientMovement(new Position(x, y, z),
            (float) Math.toRadians(yawDegrees), (float) Math.toRadians(pitchDegrees)));
    }

    public static StandInClient client(PlayerRef p) { return p.getPacketHandler().getClient(); }

    /**
     * Returns null while the client holds no state for the HUD, that is, when it is not shown.
     */
    public static Map<String, Object> hud(PlayerRef p) { return client(p).hudState(HUD); }

    public static Object hud(PlayerRef p, String property) {
        Map<String, Object> state = hud(p);
        return state == null ? null : state.get(property);
    }

    public static String lastChat(PlayerRef p) {
        List<String> chat = client(p).chat();
        return chat.isEmpty() ? null : chat.get(chat.size() - 1);
    }

    /** Log lines printed from now on. */
    public static int logMark() { return LOG.size(); }

    /**
     * Returns a copy, because LOG keeps growing after the call.
     */
    public static List<String> logSince(int mark) { return List.copyOf(LOG.subList(mark, LOG.size())); }

    /**
     * An empty suffix selects the minimap file and "_waila" selects the WAILA file. A missing file
     * gives empty Properties, so waitFor keeps polling until it is written.
     */
    public Properties playerFile(PlayerRef p, String suffix) {
        Properties props = new Properties();
        Path file = dataDir.resolve("player_configs/" + p.getUuid() + suffix + ".properties");
        if (!Files.exists(file)) return props;
        try (var in = Files.newInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return props;
    }

    public static void waitFor(BooleanSupplier condition, String what) {
        // Polls every 25 ms with a 15-second deadline, after which fail throws an assertion error
        // that names what never happened.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void close() {
        // A copy of the list is iterated, because leave removes entries from joined.
        new ArrayList<>(joined).forEach(this::leave);
        // The plugin is stopped only after every player has left, so the leave-time saves run
        // first.
        plugin.stop();
    }
}
