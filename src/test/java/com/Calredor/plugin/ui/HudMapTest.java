/*
 * Runs a player's minimap HUD on a test server and checks what the client receives: tile images
 * and how they shift as the player moves, the heading pointer's frames, the compass and border
 * from config, the clock and coordinates, the night tint and the toggle command. Element
 * properties are read by selector through hud(). Images are decoded from the bytes the client was
 * sent under each element's AssetPath. Most checks poll with waitFor because the HUD updates on
 * its own tick. apply() shortens that tick to 100 ms and blocks until the rebuilt HUD has drawn
 * once.
 */
package com.Calredor.plugin.ui;

import static com.Calredor.plugin.StandInServer.client;
import static com.Calredor.plugin.StandInServer.hud;
import static com.Calredor.plugin.StandInServer.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Calredor.plugin.StandInServer;
import com.Calredor.plugin.config.MinimapConfig;
import com.Calredor.plugin.enumeration.TimePosition;
import com.Calredor.plugin.external.MinimapApi;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HudMapTest {

    /**
     * RGB expected for water pixels in the tiles. It is compared against rgb(), which drops alpha.
     */
    private static final int WATER = 0x3366CC;

    @TempDir
    Path dir;

    /**
     * Looks up the element's AssetPath in the HUD state, fetches those bytes from the client's
     * received assets and decodes them. Checked failures are rethrown unchecked so the helper can
     * be used inside waitFor lambdas.
     */
    private static BufferedImage image(PlayerRef p, String element) {
        Object path = hud(p, element + ".AssetPath");
        try {
            return ImageIO.read(new ByteArrayInputStream(client(p).assets().get(String.valueOf(path))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Masks off alpha so colours compare as 0xRRGGBB.
     */
    private static int rgb(BufferedImage img, int x, int y) { return img.getRGB(x, y) & 0xFFFFFF; }

    /**
     * Unsigned shift, so the result is 0..255 even when the top bit is set.
     */
    private static int alpha(BufferedImage img, int x, int y) { return img.getRGB(x, y) >>> 24; }

    /** Applies a config change the way another plugin does, and waits for the rebuilt HUD's tick. */
    private static void apply(PlayerRef p, UnaryOperator<MinimapConfig.Builder> change) {
        MinimapApi api = MinimapApi.get();
        // Starts from the player's current config, forces a 100 ms update rate so ticks come
        // quickly, then layers the caller's change on top.
        api.applyMinimapConfig(p, change.apply(api.getMinimapConfig(p).toBuilder().updateRateMs(100)).build());
        // The time label first goes unset while the HUD is rebuilt and only then comes back.
        // Waiting for both stops a caller from reading the old HUD's values.
        waitFor(() -> hud(p, "#TimeLabel.Text") == null, "the rebuilt HUD");
        waitFor(() -> hud(p, "#TimeLabel.Text") != null, "the rebuilt HUD's first tick");
    }

    private static void setTime(StandInServer server, int hour, int minute) {
        // Runs on the world's thread and joins, so the new time is in place when this returns.
        // Game time is seconds from the epoch, so 22:30 becomes 22*3600 + 30*60 = 81000.
        server.world.run(() -> server.world.getEntityStore().getStore()
            .getResource(WorldTimeResource.getResourceType())
            .setGameTime(Instant.ofEpochSecond(hour * 3600L + minute * 60L))).join();
    }

    @Test
    void tilesShowTheTerrainAndFollowThePlayer() {
        try (StandInServer server = new StandInServer(dir)) {
            PlayerRef ann = server.joinWithHud("Ann");
            // Waits for both neighbours of the centre tile in the middle row, because their images
            // are read below.
            waitFor(() -> hud(ann, "#TileR2C1.AssetPath") != null && hud(ann, "#TileR2C3.AssetPath") != null, "the tiles");

            BufferedImage centre = image(ann, "#TileR2C2");
            // The centre tile's left edge is water and its middle is not. The west tile's right
            // edge is water too, so the water runs across the tile seam.
            assertEquals(WATER, rgb(centre, 0, centre.getHeight() / 2));
            assertNotEquals(WATER, rgb(centre, centre.getWidth() / 2, centre.getHeight() / 2));
            BufferedImage west = image(ann, "#TileR2C1");
            assertEquals(WATER, rgb(west, west.getWidth() - 1, west.getHeight() / 2));
            // Kept so the test can check later that the east tile's image moves into the centre
            // slot.
            Object east = hud(ann, "#TileR2C3.AssetPath");
            Object canvas = String.valueOf(hud(ann, "#TileCanvas.Anchor"));

            // A move to x=140 is expected to shift the canvas one tile east, which changes its
            // anchor as well.
            server.move(ann, 140, 64, 10, 0, 0);
            waitFor(() -> east.equals(hud(ann, "#TileR2C2.AssetPath")), "the canvas to shift a tile east");
            assertNotEquals(canvas, String.valueOf(hud(ann, "#TileCanvas.Anchor")));

            // Far from spawn, the centre tile is a new image with no water on its left edge.
            server.move(ann, 5000, 64, 10, 0, 0);
            waitFor(() -> !east.equals(hud(ann, "#TileR2C2.AssetPath")), "the far tiles");
            BufferedImage far = image(ann, "#TileR2C2");
            assertNotEquals(WATER, rgb(far, 0, far.getHeight() / 2));
            assertTrue(client(ann).errors().isEmpty());
        }
    }

    @Test
    void pointerFrameFollowsTheHeading() {
        try (StandInServer server = new StandInServer(dir)) {
            PlayerRef ann = server.joinWithHud("Ann");
            waitFor(() -> hud(ann, "#PointerImage.AssetPath") != null, "the pointer");
            BufferedImage north = image(ann, "#PointerImage");
            int size = north.getWidth();
            // At heading 0 the top middle of the pointer frame is mostly opaque and the bottom
            // middle mostly transparent, so it points up.
            assertTrue(alpha(north, size / 2, 2) > 128);
            assertTrue(alpha(north, size / 2, size - 3) < 128);

            // The fourth move argument is the heading. 180 must make the bottom opaque, turning
            // the pointer south.
            server.move(ann, 0, 64, 0, 180, 0);
            waitFor(() -> alpha(image(ann, "#PointerImage"), size / 2, size - 3) > 128, "the pointer to turn south");
        }
    }

    /** The pointer frames shown one after another over a while. */
    private static List<Object> pointerFrames(PlayerRef p, long millis) throws InterruptedException {
        List<Object> frames = new ArrayList<>();
        Object last = hud(p, "#PointerImage.AssetPath");
        // Polls every 20 ms until the time is up. Only changes are recorded, so the frame showing
        // at the start is not counted.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Object now = hud(p, "#PointerImage.AssetPath");
            if (!now.equals(last)) frames.add(last = now);
        }
        return frames;
    }

    @Test
    void aJumpOfOverAHundredBlocksSnapsThePointerWhileAWalkTurnsItGradually() throws Exception {
        try (StandInServer server = new StandInServer(dir)) {
            PlayerRef ann = server.joinWithHud("Ann");
            waitFor(() -> hud(ann, "#PointerImage.AssetPath") != null, "the pointer");

            Object north = hud(ann, "#PointerImage.AssetPath");
            // Going from the origin to x=150 is a jump of over 100 blocks, with the heading set to
            // 90.
            server.move(ann, 150, 64, 0, 90, 0);
            waitFor(() -> !north.equals(hud(ann, "#PointerImage.AssetPath")), "the pointer to snap");
            // The tick may read the new heading before the new position, showing one step first.
            assertTrue(pointerFrames(ann, 2500).size() <= 1);
            // A 50-block step with heading 0 counts as a walk. The pointer must pass through more
            // than three distinct frames, counting the one showing now.
            server.move(ann, 200, 64, 0, 0, 0);
            Set<Object> frames = new HashSet<>(Set.of(hud(ann, "#PointerImage.AssetPath")));
            waitFor(() -> {
                frames.add(hud(ann, "#PointerImage.AssetPath"));
                return frames.size() > 3;
            }, "the pointer to turn in steps");
        }
    }

    @Test
    void compassAndBorderFollowTheConfig() {
        try (StandInServer server = new StandInServer(dir)) {
            PlayerRef ann = server.joinWithHud("Ann");
            assertEquals(true, hud(ann, "#CompassN.Visible"));

            // The border is set to 4 px red with maskRadius 0. The checks below expect red at the
            // frame's left edge and a fully transparent middle.
            apply(ann, b -> b.showCompass(false).mapBorderThickness(4).mapBorderColor("#FF0000FF").maskRadius(0));
            // There is no wait here because apply() has already returned after the rebuilt HUD's
            // first tick.
            assertEquals(false, hud(ann, "#CompassW.Visible"));
            waitFor(() -> hud(ann, "#FrameOverlay.AssetPath") != null, "the border");
            BufferedImage frame = image(ann, "#FrameOverlay");
            assertEquals(0xFF0000, rgb(frame, 0, frame.getHeight() / 2));
            assertEquals(0, alpha(frame, frame.getWidth() / 2, frame.getHeight() / 2));

            // Square compass backgrounds are expected to make the east background element visible.
            apply(ann, b -> b.showCompass(true).compassBackground(true).compassBackgroundShape("SQUARE"));
            assertEquals(true, hud(ann, "#CompassBgE.Visible"));
            assertTrue(client(ann).errors().isEmpty());
        }
    }

    @Test
    void clockAndCoordinatesShowTimeAndPosition() {
        try (StandInServer server = new StandInServer(dir)) {
            PlayerRef ann = server.joinWithHud("Ann");
            setTime(server, 22, 30);
            // Coordinates are truncated toward zero: 140.7 shows as 140 and -10.2 as -10, not -11.
            server.move(ann, 140.7, 64, -10.2, 0, 0);
            // An unchanged config is applied only to rebuild the HUD and wait for a tick that
            // reads the new time and position.
            apply(ann, b -> b);
            // In the 12-hour clock, 22:30 shows as 10:30 with PM.
            waitFor(() -> "10:30".equals(hud(ann, "#TimeLabel.Text")), "the 12-hour clock");
            assertEquals("PM", hud(ann, "#AMPMLabel.Text"));
            assertEquals("X: 140 Y: 64 Z: -10", hud(ann, "#CoordinatesLabel.Text"));

            apply(ann, b -> b.use24HourTime(true).timePosition(TimePosition.BELOW));
            // Read straight after apply(), which has already waited for the first tick.
            assertEquals("22:30", hud(ann, "#TimeLabel.Text"));
            assertEquals(false, hud(ann, "#AMPMLabel.Visible"));
            String doc = new String(client(ann).assets().get("UI/Custom/" + client(ann).hudDocuments(StandInServer.HUD).get(0)),
                StandardCharsets.UTF_8);
            // The BELOW position is checked in the HUD document markup, which the client holds
            // under UI/Custom/ plus the name from hudDocuments. The settings test's ABOVE gives
            // Top 0 for the same label.
            assertTrue(doc.contains("Label #TimeLabel { Anchor: (Left: 107, Top: 254,"), doc);
        }
    }

    @Test
    void coordinatesStayHiddenWhenDisabledServerWide() throws Exception {
        // The server-wide setting is written as a properties line before startup. It overrides the
        // player's own showCoordinates(true).
        try (StandInServer server = StandInServer.withSettings(dir, "coordinates.globallyDisabled=true\n")) {
            PlayerRef ann = server.joinWithHud("Ann");
            apply(ann, b -> b.showCoordinates(true));
            assertEquals(false, hud(ann, "#CoordinatesDisplay.Visible"));
        }
    }

    @Test
    void nightTintStrengthFollowsTheDarkness() {
        try (StandInServer server = new StandInServer(dir)) {
            PlayerRef ann = server.joinWithHud("Ann");
            // The tint is set to full strength with a fixed colour, so the alpha at each hour can
            // be checked exactly.
            apply(ann, b -> b.showDayNightTint(true).nightTintStrength(100).nightTintColor("#102030"));
            assertEquals(false, hud(ann, "#NightTint.Visible"));

            setTime(server, 23, 0);
            waitFor(() -> Boolean.TRUE.equals(hud(ann, "#NightTint.Visible")), "the night tint");
            BufferedImage night = image(ann, "#NightTint");
            // At 23:00 the tint is the configured colour at full alpha.
            assertEquals(0x102030, rgb(night, 0, 0));
            assertEquals(255, alpha(night, 0, 0));

            setTime(server, 19, 0);
            // At 19:00 the alpha is about half, 127 out of 255.
            waitFor(() -> alpha(image(ann, "#NightTint"), 0, 0) == 127, "the dusk tint at half strength");

            setTime(server, 12, 0);
            waitFor(() -> Boolean.FALSE.equals(hud(ann, "#NightTint.Visible")), "the tint hidden by day");
        }
    }

    @Test
    void toggleStopsAndRestartsTheDrawing() {
        // Marks the shared log before the server starts, so logSince reads only the lines written
        // after this point.
        int mark = StandInServer.logMark();
        try (StandInServer server = new StandInServer(dir)) {
            PlayerRef ann = server.joinWithHud("Ann");
            // The first toggle stops the drawing. After the move and a 1.5 s pause, the
            // coordinates must still show the spawn.
            server.command(ann, "/minimap toggle");
            server.move(ann, 40, 64, 0, 0, 0);
            StandInServer.waitFor(() -> true, "");
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            assertEquals("X: 0 Y: 64 Z: 0", hud(ann, "#CoordinatesLabel.Text"));

            server.command(ann, "/minimap toggle");
            waitFor(() -> "X: 40 Y: 64 Z: 0".equals(hud(ann, "#CoordinatesLabel.Text")), "the drawing to resume");
            assertTrue(client(ann).errors().isEmpty());
            // Restarting the drawing must not have logged a tick failure or a per-player error.
            assertFalse(StandInServer.logSince(mark).stream().anyMatch(l -> l.contains("tick failure") || l.contains("error for")));
        }
    }
}
