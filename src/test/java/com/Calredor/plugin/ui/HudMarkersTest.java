/*
 * Checks the HUD's marker layers: hostile creature dots and face icons, map markers from the
 * player's world map tracker, and dots supplied through the mob and player layer provider APIs.
 * Markers are written straight into the tracker's sent-markers map. Providers are installed
 * through static calls, so they are cleared after each test. joinFast speeds up both the HUD tick
 * and the scan, then waits for the rebuilt HUD before a test starts.
 */
package com.Calredor.plugin.ui;

import static com.Calredor.plugin.StandInServer.client;
import static com.Calredor.plugin.StandInServer.hud;
import static com.Calredor.plugin.StandInServer.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Calredor.plugin.StandInServer;
import com.Calredor.plugin.config.MinimapConfig;
import com.Calredor.plugin.external.MinimapMobLayerApi;
import com.Calredor.plugin.external.MinimapPlayerLayerApi;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.Transform;
import com.hypixel.hytale.protocol.packets.worldmap.MapMarker;
import com.hypixel.hytale.protocol.packets.worldmap.MapMarkerComponent;
import com.hypixel.hytale.protocol.packets.worldmap.TintComponent;
import com.hypixel.hytale.server.core.asset.common.CommonAssetRegistry;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.imageio.ImageIO;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HudMarkersTest {

    @TempDir
    Path dir;

    /**
     * The providers are set through static calls and would outlive the server, so each is reset to
     * null after every test.
     */
    @AfterEach
    void noProviders() {
        MinimapMobLayerApi.setProvider(null);
        MinimapPlayerLayerApi.setProvider(null);
    }

    /**
     * path is an AssetPath read from the HUD, passed as Object and turned into the asset key by
     * String.valueOf.
     */
    private static BufferedImage image(PlayerRef p, Object path) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(client(p).assets().get(String.valueOf(path))));
    }

    /** Changes settings the way the settings page does: saved, then pushed into the running HUD. */
    private static void change(StandInServer server, PlayerRef p, UnaryOperator<MinimapConfig.Builder> change) {
        // Nothing here waits for the HUD to rebuild, so callers poll for the effect.
        server.plugin.savePlayerConfig(p, change.apply(server.plugin.getPlayerConfig(p).toBuilder()).build());
        server.plugin.refreshMinimapHud(p);
    }

    private static PlayerRef joinFast(StandInServer server, String name, UnaryOperator<MinimapConfig.Builder> settings) {
        PlayerRef p = server.joinWithHud(name);
        var api = com.Calredor.plugin.external.MinimapApi.get();
        // A 100 ms update rate and a 50 ms scan interval keep the waits short. The caller's
        // settings are applied on top of them.
        api.applyMinimapConfig(p, settings.apply(api.getMinimapConfig(p).toBuilder().updateRateMs(100).scanIntervalMs(50)).build());
        // Waiting for the label to clear and then come back ensures the HUD built with these
        // settings has ticked once.
        waitFor(() -> hud(p, "#TimeLabel.Text") == null, "the rebuilt HUD");
        waitFor(() -> hud(p, "#TimeLabel.Text") != null, "the rebuilt HUD's first tick");
        return p;
    }

    private static void sendMarker(StandInServer server, PlayerRef p, String name, String icon, double x, double z, Integer rgb) {
        // Each shift and cast keeps the low 8 bits of one channel: 0xFF8800 gives 0xFF, 0x88 and
        // 0x00. A null rgb gives no tint component.
        List<MapMarkerComponent> tint = rgb == null ? List.of()
            : List.of(new TintComponent(new Color((byte) (rgb >> 16), (byte) (rgb >> 8), (byte) (int) rgb)));
        Player player = server.world.getEntityStore().getStore().getComponent(p.getReference(), Player.getComponentType());
        // The tracker's map is keyed by name, so a second marker with the same name replaces the
        // first. The marker's height is fixed at 64.
        player.getWorldMapTracker().getSentMarkers().put(name,
            new MapMarker(name, icon, new Transform(new Position(x, 64, z)), tint));
    }

    @Test
    void hostileCreaturesInRangeShowAsDotsThenFaces() throws Exception {
        // A 16x16 transparent face with one green pixel at (8,8). It is registered before the
        // server starts so the zombie's icon can be found.
        BufferedImage face = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        face.setRGB(8, 8, 0xFF00FF00);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(face, "PNG", png);
        CommonAssetRegistry.register("game", "Icons/ModelsGenerated/Zombie.png", png.toByteArray());
        try (StandInServer server = new StandInServer(dir)) {
            PlayerRef ann = joinFast(server, "Ann", b -> b.showEnemies(true));
            // Of these four creatures, only the zombie is expected to get a dot.
            server.world.spawnNpc("Zombie", new Vector3d(20, 64, 10));
            server.world.spawnNpc("Sheep", new Vector3d(10, 64, 10));
            server.world.spawnNpc("Skeleton", new Vector3d(300, 64, 0));
            server.world.spawnNpc("Skeleton", new Vector3d(70, 64, 0));

            waitFor(() -> Boolean.TRUE.equals(hud(ann, "#ED0.Visible")), "the zombie's dot");
            // The default dot is a 6x6 image in 0xFF3333, which matches the #ff3333 colour
            // fallback in the settings test.
            assertEquals("(Left: 156, Top: 139, Width: 6, Height: 6)", String.valueOf(hud(ann, "#ED0.Anchor")));
            assertEquals(0xFF3333, image(ann, hud(ann, "#ED0.AssetPath")).getRGB(3, 3) & 0xFFFFFF);
            // The short pause shows that no second dot appears, rather than one that is merely
            // late.
            Thread.sleep(300);
            assertEquals(null, hud(ann, "#ED1.Visible"));

            server.world.spawnNpc("Trork_Warrior", new Vector3d(-20, 64, 0));
            waitFor(() -> Boolean.TRUE.equals(hud(ann, "#ED1.Visible")), "the second dot");

            // Each move leaves creatures behind. The test expects the second dot to go first, and
            // both to be gone at (-70, 95).
            server.move(ann, 30, 64, 95, 0, 0);
            waitFor(() -> Boolean.FALSE.equals(hud(ann, "#ED1.Visible")), "the dot of the one left behind to go");
            server.move(ann, -70, 64, 95, 0, 0);
            waitFor(() -> Boolean.FALSE.equals(hud(ann, "#ED0.Visible")), "the dots to go when none is in range");

            server.move(ann, 0, 64, 0, 0, 0);
            // Face icons are drawn at 12x12. Scaling the 16 px face to 12 moves its green pixel
            // from 8 to 8*12/16 = 6.
            change(server, ann, b -> b.enemyFaceIcons(true));
            waitFor(() -> String.valueOf(hud(ann, "#ED1.Anchor")).endsWith("Width: 12, Height: 12)"), "the zombie's face");
            assertEquals(0x00FF00, image(ann, hud(ann, "#ED1.AssetPath")).getRGB(6, 6) & 0xFFFFFF);
            assertTrue(client(ann).errors().isEmpty());
        }
    }

    @Test
    void nearestEightMarkersShowWithFarOnesPinnedAndTintsApplied() throws Exception {
        try (StandInServer server = new StandInServer(dir)) {
            PlayerRef ann = joinFast(server, "Ann", b -> b);
            // Eight markers sit at z = -10 to -80, one at z = 900 and a tinted one 5 blocks away
            // in x. Only the nearest eight should show, so m8 and the far Home marker are left
            // out.
            for (int i = 1; i <= 8; i++) sendMarker(server, ann, "m" + i, "Spawn.png", 0, -10 * i, null);
            sendMarker(server, ann, "far", "Home.png", 0, 900, null);
            sendMarker(server, ann, "tinted", "Warp.png", 5, 0, 0xFF8800);

            waitFor(() -> !client(ann).hudInline(StandInServer.HUD, "#MapMarkerOverlay").isEmpty(), "the markers");
            String markup = String.join("", client(ann).hudInline(StandInServer.HUD, "#MapMarkerOverlay"));
            // WP7 exists and WP8 does not, so exactly eight markers are shown.
            assertTrue(markup.contains("#WP7 "), markup);
            assertTrue(!markup.contains("#WP8 ") && !markup.contains("Home.png"), markup);
            // Untinted markers are Panels that use the icon as a texture under Hud/Images/.
            assertTrue(markup.contains("Panel #WP1 { Anchor: (Left: 112, Top: 95, Width: 25, Height: 25); Visible: true; "
                + "Background: PatchStyle(TexturePath: \"Hud/Images/Spawn.png\"); }"), markup);
            // The tinted marker is nearest at 5 blocks, so it comes first as WP0, and it is an
            // AssetImage. The regex pulls out its AssetPath so the tinted pixel can be read.
            assertTrue(markup.startsWith("AssetImage #WP0 { Anchor: (Left: 121, Top: 112,"), markup);
            String tinted = markup.replaceAll(".*AssetImage #WP0 \\{[^}]*AssetPath: \"([^\"]+)\".*", "$1");
            assertEquals(0xFF8800, image(ann, tinted).getRGB(8, 8) & 0xFFFFFF);

            Player player = server.world.getEntityStore().getStore().getComponent(ann.getReference(), Player.getComponentType());
            // Once the near markers are removed, only far is left. The test expects it to be shown
            // pinned at Top 229 rather than dropped.
            player.getWorldMapTracker().getSentMarkers().keySet().removeIf(k -> k.startsWith("m") || k.equals("tinted"));
            waitFor(() -> String.join("", client(ann).hudInline(StandInServer.HUD, "#MapMarkerOverlay")).contains("Home.png"),
                "the far marker");
            String pinned = String.join("", client(ann).hudInline(StandInServer.HUD, "#MapMarkerOverlay"));
            assertTrue(pinned.contains("Anchor: (Left: 112, Top: 229,"), pinned);

            // Turning waypoints off must empty the overlay's inline markup.
            change(server, ann, b -> b.showWaypoints(false));
            waitFor(() -> client(ann).hudInline(StandInServer.HUD, "#MapMarkerOverlay").isEmpty(), "the markers cleared");
        }
    }

    @Test
    void otherPluginsDotsAreDrawnOnTheOverlay() throws Exception {
        try (StandInServer server = new StandInServer(dir)) {
            PlayerRef ann = joinFast(server, "Ann", b -> b);
            // Without any provider, the overlay's visibility is never set.
            assertEquals(null, hud(ann, "#EnemyOverlay.Visible"));

            MinimapMobLayerApi.setProvider(viewer -> List.of(new MinimapMobLayerApi.MobDot(30, 0, 0xFF00FF00, "Pig", "pig")));
            MinimapPlayerLayerApi.setProvider(viewer -> List.of(
                new MinimapPlayerLayerApi.PlayerDot(0, 30, 0f, 0xFF0000FF, "Bob")));
            waitFor(() -> Boolean.TRUE.equals(hud(ann, "#EnemyOverlay.Visible")), "the overlay");
            BufferedImage overlay = image(ann, hud(ann, "#EnemyOverlay.AssetPath"));
            // Both dots lie 52 px from pixel (125,125). The mob's 30 in x moves the column, and
            // the player's 30 in z moves the row.
            assertEquals(0x00FF00, overlay.getRGB(177, 125) & 0xFFFFFF);
            assertEquals(0x0000FF, overlay.getRGB(125, 177) & 0xFFFFFF);

            // A dot that moves right after a render, with the player standing still, is drawn too.
            MinimapMobLayerApi.setProvider(viewer -> List.of(new MinimapMobLayerApi.MobDot(-30, 0, 0xFF00FF00, "Pig", "pig")));
            waitFor(() -> {
                try {
                    // A read fails while the new asset has not arrived, and returning false keeps
                    // the poll going. The dot at -30 is expected at column 73, which is 125 - 52.
                    return (image(ann, hud(ann, "#EnemyOverlay.AssetPath")).getRGB(73, 125) & 0xFFFFFF) == 0x00FF00;
                } catch (Exception e) {
                    return false;
                }
            }, "the moved dot");

            MinimapMobLayerApi.setProvider(null);
            MinimapPlayerLayerApi.setProvider(null);
            // With both providers gone, the overlay is hidden rather than left drawn.
            waitFor(() -> Boolean.FALSE.equals(hud(ann, "#EnemyOverlay.Visible")), "the overlay hidden");
        }
    }
}
