// Example that plays the game server's part so the plugin can be started and used here; it runs on
// the stand-in in stubs/ and is not the game server.

import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.Transform;
import com.hypixel.hytale.protocol.packets.worldmap.MapMarker;
import com.hypixel.hytale.protocol.packets.worldmap.MapMarkerComponent;
import com.hypixel.hytale.protocol.packets.worldmap.TintComponent;
import com.hypixel.hytale.server.core.asset.common.CommonAssetRegistry;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.protocol.packets.player.ClientMovement;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.io.StandInClient;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.joml.Vector3d;

/**
 * Loads the plugin named by manifest.json, creates one world and reads lines from standard input
 * until "quit": join NAME, leave, move X Y Z [YAW [PITCH]], time HH:MM, npc ROLE X Y Z,
 * marker NAME ICON X Y Z [RRGGBB], block ID X Y Z, click #ID, set #ID VALUE, esc, /minimap ..., ui, wait SECONDS; any
 * line may start with "as NAME" to act as that player instead of the one who joined last.
 */
public final class ConsoleServer {
    /**
     * The data directory comes from the first argument, or "data/MinimapPlugin" when there is
     * none. The plugin's settings and each player's client folder are resolved under it.
     */
    public static void main(String[] args) throws Exception {
        Path dataDir = Path.of(args.length > 0 ? args[0] : "data/MinimapPlugin");
        String manifest;
        try (InputStream in = ConsoleServer.class.getResourceAsStream("/manifest.json")) {
            // The manifest is read as UTF-8 text and never parsed as JSON. Only the Main entry is
            // taken from it, by the pattern below.
            manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The pattern takes the first "Main": "..." pair in the text. For example, "Main" :
        // "a.b.Plugin" gives group 1 = a.b.Plugin; the spaces around the colon are allowed by the
        // \s* parts.
        Matcher main = Pattern.compile("\"Main\"\\s*:\\s*\"([^\"]+)\"").matcher(manifest);
        if (!main.find()) throw new IllegalStateException("manifest.json names no Main class");
        // The named class needs a public constructor taking a JavaPluginInit, which is given the
        // data directory. The plugin is started before the world below exists.
        JavaPlugin plugin = (JavaPlugin) Class.forName(main.group(1))
            .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(dataDir));
        plugin.start();
        // This single world holds every player, NPC, marker and block that the lines below touch.
        World world = Universe.get().addWorld("default");
        // Registers the Zombie icon before any input, the same way each npc line registers one for
        // the role it spawns.
        gameIcon("Zombie");

        // Keys are lowercased, so "as ANN" finds a player who joined as "Ann". A second join whose
        // name differs only in case replaces the earlier entry.
        Map<String, PlayerRef> players = new HashMap<>();
        // The player who joined most recently. A line without "as" acts as this player.
        PlayerRef last = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
            // "as NAME" changes the actor for this line only. An unknown name gives null, so the
            // line is refused below, unless it is join or wait, which need no actor.
            PlayerRef actor = last;
            if (line.startsWith("as ")) {
                // The limit of 3 keeps the rest of the line whole: "as bob move 1 2 3" gives
                // ["as", "bob", "move 1 2 3"].
                String[] w = line.split("\\s+", 3);
                actor = players.get(w[1].toLowerCase(Locale.ROOT));
                line = w.length > 2 ? w[2] : "";
            }
            // A missing argument throws ArrayIndexOutOfBoundsException and a bad number throws
            // NumberFormatException. Both reach the catch at the end, so one bad line never ends
            // the loop.
            String[] w = line.split("\\s+");
            try {
                if (w[0].equals("join")) {
                    // Each client keeps its files in dataDir/client/NAME, with the name exactly as
                    // typed.
                    StandInClient client = new StandInClient(w[1], dataDir.resolve("client").resolve(w[1]));
                    // Joining makes the new player the default actor for later lines.
                    last = Universe.get().connect(w[1], world, client);
                    players.put(w[1].toLowerCase(Locale.ROOT), last);
                    continue;
                }
                if (w[0].equals("wait")) {
                    // The seconds may be fractional: "wait 1.5" sleeps 1500 ms, and the cast
                    // truncates any remainder below a millisecond.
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
                        // Removes the map entry whose value is this player, so "as NAME" no longer
                        // finds them.
                        players.values().remove(actor);
                        // Only clears the default when the player who left is that default. Later
                        // lines without "as" are then refused until the next join.
                        if (actor == last) last = null;
                    }
                    // Yaw and pitch are typed in degrees, default to 0 and are sent in radians:
                    // "move 10 64 -5 90" sends yaw ≈ 1.5708 and pitch 0.
                    case "move" -> Universe.get().receive(actor, new ClientMovement(
                        new Position(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3])),
                        (float) Math.toRadians(w.length > 4 ? Double.parseDouble(w[4]) : 0),
                        (float) Math.toRadians(w.length > 5 ? Double.parseDouble(w[5]) : 0)));
                    case "ui" -> System.out.print(actor.getPacketHandler().getClient().describe());
                    case "click", "set" -> {
                        StandInClient client = actor.getPacketHandler().getClient();
                        // Both calls return null when no element on the open page answers the id.
                        // Otherwise the returned future is joined, so the next line sees the
                        // result.
                        var done = w[0].equals("click") ? client.click(w[1]) : client.setValue(w[1], w[2]);
                        if (done == null) System.out.println("Nothing on the open page answers " + w[1] + ".");
                        else done.join();
                    }
                    case "esc" -> actor.getPacketHandler().getClient().dismiss();
                    case "npc" -> {
                        // After spawning, a placeholder face icon is registered for the role, but
                        // only if it has none yet.
                        world.spawnNpc(w[1], new Vector3d(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])));
                        gameIcon(w[1]);
                    }
                    case "marker" -> {
                        List<MapMarkerComponent> tint = new ArrayList<>();
                        if (w.length > 6) {
                            // RRGGBB is read as hex. "FF8000" gives c = 0xFF8000, and the shifts
                            // with byte casts give red 0xFF, green 0x80 and blue 0x00. Any digits
                            // above the low six are dropped by the casts.
                            int c = Integer.parseInt(w[6], 16);
                            tint.add(new TintComponent(new Color((byte) (c >> 16), (byte) (c >> 8), (byte) c)));
                        }
                        // The marker is put straight into the acting player's set of sent markers,
                        // keyed by its name. A later marker with the same name replaces it.
                        Player player = world.getEntityStore().getStore().getComponent(actor.getReference(), Player.getComponentType());
                        player.getWorldMapTracker().getSentMarkers().put(w[1], new MapMarker(w[1], w[2], new Transform(new Position(
                            Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5]))), tint));
                    }
                    // The block id is turned into its index in the block asset map, and the
                    // coordinates must be whole numbers.
                    case "block" -> world.getChunkStore().setBlock(Integer.parseInt(w[2]), Integer.parseInt(w[3]),
                        Integer.parseInt(w[4]), BlockType.getAssetMap().getIndex(w[1]));
                    case "time" -> {
                        String[] hm = w[1].split(":");
                        // "HH:MM" becomes seconds from epoch second 0: "06:30" gives 6*3600 +
                        // 30*60 = 23400. Neither part is range-checked.
                        Instant t = Instant.ofEpochSecond(Integer.parseInt(hm[0]) * 3600L + Integer.parseInt(hm[1]) * 60L);
                        // The time is set on the world's own thread and the call is joined, so the
                        // new time is in place before the next line runs.
                        world.run(() -> world.getEntityStore().getStore()
                            .getResource(WorldTimeResource.getResourceType()).setGameTime(t)).join();
                    }
                    default -> {
                        // The whole line, slash included, goes to the command dispatcher as the
                        // actor. Joining waits for the command to finish.
                        if (line.startsWith("/")) CommandManager.dispatch(actor, line).join();
                        else System.out.println("Unknown line: " + line);
                    }
                }
            } catch (Exception e) {
                // Any failure is printed together with the line that caused it, and the loop goes
                // on to the next line.
                System.out.println("Could not do '" + line + "': " + e);
            }
        }
        // Reached on "quit" or at the end of input.
        plugin.stop();
    }

    /** The game's face icon of an NPC role, as a plain placeholder: a disc in a colour of the role's name. */
    private static void gameIcon(String role) {
        // The icon path is built from the role name: "Zombie" gives
        // "Icons/ModelsGenerated/Zombie.png".
        String name = "Icons/ModelsGenerated/" + role + ".png";
        // An existing asset is left alone, so several npc lines for the same role register its
        // icon only once.
        if (CommonAssetRegistry.hasCommonAsset(name)) return;
        BufferedImage icon = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = icon.createGraphics();
        // The low 24 bits of the name's hashCode give the RGB, and the OR forces the alpha byte to
        // FF, so the disc is opaque. The same role always gets the same colour.
        g.setColor(new java.awt.Color(0xFF000000 | role.hashCode(), true));
        // The disc fills the 32×32 square. The corners keep the transparent pixels a new
        // TYPE_INT_ARGB image starts with.
        g.fillOval(0, 0, 32, 32);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            // The PNG is written to memory. Since an IOException is checked, it is rethrown
            // unchecked so callers need no throws clause.
            ImageIO.write(icon, "PNG", png);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        // Registered under the "game" pack, which makes the hasCommonAsset check above true for
        // later calls.
        CommonAssetRegistry.register("game", name, png.toByteArray());
    }
}
