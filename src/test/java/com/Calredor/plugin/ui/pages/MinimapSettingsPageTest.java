/*
 * Drives the settings pages the way a player would, through the client's click, setValue and
 * dismiss calls. It checks page state, the saved player files and the live HUD. /minimap settings
 * opens the hub, sub-pages are opened by buttons and left by #BackButton, and #ApplyButton saves
 * and closes. Hub toggles, the corner and the overlay page's controls take effect at once. Time
 * position, slider values and overlay opacity wait for Apply. Saves are polled because they can
 * land after the click returns.
 */
package com.Calredor.plugin.ui.pages;

import static com.Calredor.plugin.StandInServer.client;
import static com.Calredor.plugin.StandInServer.hud;
import static com.Calredor.plugin.StandInServer.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Calredor.plugin.StandInServer;
import com.Calredor.plugin.external.MinimapApi;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinimapSettingsPageTest {

    @TempDir
    Path dir;

    private static Object page(PlayerRef p, String property) {
        // pageState is null when no page is open, so this also returns null then.
        Map<String, Object> state = client(p).pageState();
        return state == null ? null : state.get(property);
    }

    /**
     * Toggle labels are read from TextSpans. A missing value becomes the string null.
     */
    private static String label(PlayerRef p, String labelId) { return String.valueOf(page(p, labelId + ".TextSpans")); }

    private static void click(PlayerRef p, String selector) {
        // click returns null when the selector cannot be clicked, as for locked or hidden
        // controls. Here that fails the test, so tests that expect null call client().click
        // directly.
        var done = client(p).click(selector);
        assertNotNull(done, "nothing to click at " + selector);
        done.join();
    }

    private static void set(PlayerRef p, String selector, String value) { client(p).setValue(selector, value).join(); }

    private static PlayerRef openSettings(StandInServer server) {
        PlayerRef ann = server.joinWithHud("Ann");
        server.command(ann, "/minimap settings");
        assertEquals(List.of("Pages/minimap_settings_hub.ui"), client(ann).pageDocuments());
        return ann;
    }

    /**
     * The HUD's first document name is a key under UI/Custom/ in the client's assets, and its
     * bytes are the markup.
     */
    private static String hudDocument(PlayerRef p) {
        return new String(client(p).assets().get("UI/Custom/" + client(p).hudDocuments(StandInServer.HUD).get(0)),
            StandardCharsets.UTF_8);
    }

    /**
     * Waits until the HUD's first document has a name different from documentBefore.
     */
    private static void waitForRebuild(PlayerRef p, String documentBefore) {
        waitFor(() -> client(p).hudDocuments(StandInServer.HUD) != null
            && !documentBefore.equals(client(p).hudDocuments(StandInServer.HUD).get(0)), "the rebuilt HUD");
    }

    @Test
    void settingsOpenTheHubWithCurrentValuesAndCloseOnEscOrClose() {
        try (StandInServer server = new StandInServer(dir)) {
            PlayerRef ann = server.joinWithHud("Ann");
            // The values are set before the page opens, so the hub must show them.
            MinimapApi.get().applyMinimapConfig(ann, MinimapApi.get().getMinimapConfig(ann).toBuilder()
                .displaySizePx(300).showEnemies(true).build());
            server.command(ann, "/minimap settings");

            // The slider holds the number, and the text next to it holds the same value as a
            // string.
            assertEquals(300, page(ann, "#DisplaySize.Value"));
            assertEquals("300", page(ann, "#DisplaySizeValue.Text"));
            assertEquals("On", label(ann, "#ToggleEnemiesLabel"));
            assertEquals("Off", label(ann, "#Toggle24HourLabel"));
            // dismiss acts like Esc. Both it and #CloseButton leave no page state.
            client(ann).dismiss();
            assertNull(client(ann).pageState());

            server.command(ann, "/minimap settings");
            click(ann, "#CloseButton");
            assertNull(client(ann).pageState());
            assertTrue(client(ann).errors().isEmpty(), client(ann).errors().toString());
        }
    }

    @Test
    void hubTogglesFlipSaveAndReachTheHud() {
        try (StandInServer server = new StandInServer(dir)) {
            PlayerRef ann = openSettings(server);
            // Columns are: the button, the key in the player's file, the HUD property to check
            // (null for none), and the value saved after one click, which is the opposite of the
            // default.
            String[][] toggles = {
                {"#TogglePointer", "showPointer", "#PointerImage.Visible", "false"},
                {"#ToggleCoords", "showCoordinates", "#CoordinatesDisplay.Visible", "false"},
                {"#ToggleTime", "showTime", "#TimeLabel.Visible", "false"},
                {"#Toggle24Hour", "use24HourTime", "#AMPMLabel.Visible", "true"},
                {"#ToggleCompass", "showCompass", "#CompassN.Visible", "false"},
                {"#ToggleWaypoints", "showWaypoints", null, "false"},
                {"#ToggleEnemies", "showEnemies", null, "true"},
            };
            for (String[] t : toggles) {
                click(ann, t[0]);
                // The label reads On exactly when the saved value is true.
                assertEquals(t[3].equals("true") ? "On" : "Off", label(ann, t[0] + "Label"), t[0]);
                waitFor(() -> t[3].equals(server.playerFile(ann, "").getProperty(t[1])), "saved " + t[1]);
                // The HUD is checked right after the save with no wait. For 24-hour time, turning
                // it on hides the AM/PM label.
                if (t[2] != null) assertEquals(false, hud(ann, t[2]), t[2]);
            }

            // With the minimap off, its other controls and Apply cannot be clicked, but the
            // overlay settings button stays visible.
            click(ann, "#ToggleMinimap");
            assertEquals("Off", label(ann, "#ToggleMinimapLabel"));
            assertEquals(false, hud(ann, "#MinimapRoot.Visible"));
            waitFor(() -> "false".equals(server.playerFile(ann, "").getProperty("minimapEnabled")), "the minimap saved off");
            assertNull(client(ann).click("#EnemyButton"));
            assertNull(client(ann).click("#TogglePointer"));
            assertNull(client(ann).click("#ApplyButton"));
            assertEquals(true, page(ann, "#WailaButton.Visible"));
            click(ann, "#ToggleMinimap");
            assertEquals(true, hud(ann, "#MinimapRoot.Visible"));
            assertTrue(client(ann).errors().isEmpty(), client(ann).errors().toString());
        }
    }

    @Test
    void coordinatesToggleIsLockedWhenDisabledServerWide() throws Exception {
        // Coordinates and the overlay are both disabled server-wide through settings written
        // before startup.
        try (StandInServer server = StandInServer.withSettings(dir, "coordinates.globallyDisabled=true\nwaila.globallyEnabled=false\n")) {
            PlayerRef ann = openSettings(server);
            assertEquals("Locked", label(ann, "#ToggleCoordsLabel"));
            // The coordinates toggle shows Locked and cannot be clicked. The overlay button is
            // hidden and cannot be clicked either.
            assertNull(client(ann).click("#ToggleCoords"));
            assertEquals(false, page(ann, "#WailaButton.Visible"));
            assertNull(client(ann).click("#WailaButton"));
        }
    }

    @Test
    void cornerMovesTheHudAndTimePositionMovesTheClockOnApply() {
        try (StandInServer server = new StandInServer(dir)) {
            PlayerRef ann = openSettings(server);
            click(ann, "#PositionButton");
            assertEquals(List.of("Pages/minimap_settings_position.ui"), client(ann).pageDocuments());
            assertEquals("Top Right", page(ann, "#CornerLabel.Text"));
            String before = client(ann).hudDocuments(StandInServer.HUD).get(0);

            // Cycling the corner takes effect at once: the HUD is rebuilt anchored bottom-right,
            // and the top margin row is hidden.
            click(ann, "#CycleCorner");
            assertEquals("Bottom Right", page(ann, "#CornerLabel.Text"));
            assertEquals(false, page(ann, "#RowMarginTop.Visible"));
            waitForRebuild(ann, before);
            assertTrue(hudDocument(ann).contains("Anchor: (Bottom: 10, Right: 10,"));

            click(ann, "#BackButton");
            assertEquals(List.of("Pages/minimap_settings_hub.ui"), client(ann).pageDocuments());
            // Changing the time position only updates the label until Apply. Apply closes the
            // page, rebuilds the HUD with the clock at Top 0 and saves ABOVE.
            click(ann, "#CycleTimePosition");
            assertEquals("Above Map", page(ann, "#TimePositionLabel.Text"));
            // The document name is taken again before Apply, because the corner change has already
            // rebuilt the HUD once.
            String corner = client(ann).hudDocuments(StandInServer.HUD).get(0);
            click(ann, "#ApplyButton");
            assertNull(client(ann).pageState());
            waitForRebuild(ann, corner);
            assertTrue(hudDocument(ann).contains("Label #TimeLabel { Anchor: (Left: 107, Top: 0,"));
            waitFor(() -> "ABOVE".equals(server.playerFile(ann, "").getProperty("timePosition")), "the saved time position");
        }
    }

    @Test
    void eachSubPageOpensWithCurrentValuesAndBackReturns() {
        try (StandInServer server = new StandInServer(dir)) {
            PlayerRef ann = openSettings(server);
            // Columns are: the button, the page name in Pages/minimap_settings_<name>.ui, a
            // control, and that control's value for a fresh player.
            String[][] pages = {
                {"#EnemyButton", "enemy", "#EnemyRange.Value", "60"},
                {"#WailaButton", "waila", "#WailaBackgroundOpacity.Value", "90"},
                {"#PositionButton", "position", "#MarginTop.Value", "10"},
                {"#StyleButton", "style", "#HudTextSize.Value", "11"},
                {"#CompassButton", "compass", "#CompassOffset.Value", "5"},
                {"#PerformanceButton", "performance", "#UpdateRate.Value", "1000"},
            };
            for (String[] p : pages) {
                click(ann, p[0]);
                assertEquals(List.of("Pages/minimap_settings_" + p[1] + ".ui"), client(ann).pageDocuments());
                // String.valueOf lets numbers of any type compare with the expected text.
                assertEquals(p[3], String.valueOf(page(ann, p[2])), p[2]);
                click(ann, "#BackButton");
                assertEquals(List.of("Pages/minimap_settings_hub.ui"), client(ann).pageDocuments());
            }
            assertTrue(client(ann).errors().isEmpty(), client(ann).errors().toString());
        }
    }

    @Test
    void applySavesThePageInViewHeldToBoundsWithColourFallback() {
        try (StandInServer server = new StandInServer(dir)) {
            PlayerRef ann = openSettings(server);
            click(ann, "#EnemyButton");
            // The range slider cannot be set while enemies are off, so setValue returns null.
            assertNull(client(ann).setValue("#EnemyRange", "120"));
            click(ann, "#ToggleEnemies");
            set(ann, "#EnemyRange", "500");
            // The value label shows 500 as typed. Bounds are applied only on save.
            assertEquals("500", page(ann, "#EnemyRangeValue.Text"));
            set(ann, "#EnemyColor", "not-a-colour");
            set(ann, "#EnemyDotSize", "9");
            click(ann, "#ApplyButton");

            assertNull(client(ann).pageState());
            // On Apply the range is held to 200, the invalid colour falls back to #ff3333, and the
            // in-range dot size 9 is kept.
            waitFor(() -> "200".equals(server.playerFile(ann, "").getProperty("enemyRange")), "the saved range");
            assertEquals("#ff3333", server.playerFile(ann, "").getProperty("enemyColor"));
            assertEquals("9", server.playerFile(ann, "").getProperty("enemyDotSize"));

            server.command(ann, "/minimap settings");
            click(ann, "#StyleButton");
            set(ann, "#MapBorderThickness", "3");
            set(ann, "#MapBorderColor", "#00FF00");
            click(ann, "#ApplyButton");
            waitFor(() -> "3".equals(server.playerFile(ann, "").getProperty("mapBorderThickness")), "the saved border");
            // The rebuilt HUD is recognised by the new thickness in the live config and by the
            // time label and border image being set again.
            waitFor(() -> MinimapApi.get().getMinimapConfig(ann).getMapBorderThickness() == 3
                && hud(ann, "#TimeLabel.Text") != null && hud(ann, "#FrameOverlay.AssetPath") != null, "the rebuilt HUD");
            assertEquals("#00FF00", server.playerFile(ann, "").getProperty("mapBorderColor"));

            server.command(ann, "/minimap settings");
            click(ann, "#PerformanceButton");
            set(ann, "#UpdateRate", "20");
            click(ann, "#ApplyButton");
            // An update rate of 20 is raised to the lower bound of 100 when saved.
            waitFor(() -> "100".equals(server.playerFile(ann, "").getProperty("updateRateMs")), "the update rate held at 100");
        }
    }

    @Test
    void wailaPageAppliesAtOnceAndSavesOpacityOnApply() {
        try (StandInServer server = new StandInServer(dir)) {
            // The block is placed before the player joins, so the overlay has something to name
            // once it is enabled.
            server.world.getChunkStore().setBlock(0, 65, -3, BlockType.getAssetMap().getIndex("hytale:Soil_Grass"));
            PlayerRef ann = openSettings(server);
            click(ann, "#WailaButton");
            assertEquals("Off", label(ann, "#ToggleWailaLabel"));
            // The overlay toggle works without Apply: the API reports it enabled, the preview
            // target section appears, and the HUD names the grass.
            click(ann, "#ToggleWaila");
            assertEquals("On", label(ann, "#ToggleWailaLabel"));
            assertEquals(true, page(ann, "#PreviewTargetSection.Visible"));
            assertTrue(MinimapApi.get().isWailaEnabled(ann));
            waitFor(() -> "Soil".equals(hud(ann, "#WailaNameMedium.Text")), "the overlay");

            // Size and producer changes are also live and are saved at once to the _waila file.
            click(ann, "#CycleWailaSize");
            assertEquals("Large", page(ann, "#WailaSizeLabel.Text"));
            click(ann, "#ToggleWailaProducer");
            waitFor(() -> Boolean.FALSE.equals(hud(ann, "#WailaProducerLarge.Visible")), "the producer line hidden");
            waitFor(() -> "Soil".equals(hud(ann, "#WailaNameLarge.Text")) && Boolean.TRUE.equals(hud(ann, "#WailaLarge.Visible")),
                "the large overlay");
            waitFor(() -> "LARGE".equals(server.playerFile(ann, "_waila").getProperty("wailaSize")), "the saved size");

            set(ann, "#WailaBackgroundOpacity", "40");
            // Opacity waits for Apply. The value 40 is saved as 40 and shown as black at alpha
            // 0.4.
            click(ann, "#ApplyButton");
            waitFor(() -> "40".equals(server.playerFile(ann, "_waila").getProperty("opacity")), "the saved opacity");
            waitFor(() -> "#000000(0.4)".equals(hud(ann, "#WailaLarge.Background")), "the overlay's opacity");
            assertEquals("false", server.playerFile(ann, "_waila").getProperty("showProducer"));
        }
    }

    @Test
    void reloadRefreshesTheTerrainAndCloses() {
        int mark = StandInServer.logMark();
        try (StandInServer server = new StandInServer(dir)) {
            PlayerRef ann = openSettings(server);
            // Keeps the chunk image object at (0,0) so a repaint can be told apart by reference.
            var before = server.world.getWorldMapManager().getImageIfInMemory(0, 0);
            // Reload closes the page, logs the request, and replaces the cached chunk image with a
            // new object.
            click(ann, "#ReloadButton");
            assertNull(client(ann).pageState());
            waitFor(() -> StandInServer.logSince(mark).stream().anyMatch(l -> l.contains("Manual minimap reload requested")), "the log");
            waitFor(() -> server.world.getWorldMapManager().getImageIfInMemory(0, 0) != null
                && server.world.getWorldMapManager().getImageIfInMemory(0, 0) != before, "the chunk image painted again");
        }
    }

    @Test
    void resetAllAsksToConfirmAndAnyOtherActionDisarms() {
        try (StandInServer server = new StandInServer(dir)) {
            PlayerRef ann = openSettings(server);
            // Turns the compass off and sets a small overlay so the reset has changes to undo.
            click(ann, "#ToggleCompass");
            MinimapApi.get().applyWailaConfig(ann, MinimapApi.get().getWailaConfig(ann).toBuilder().wailaSize("SMALL").build());

            // The first click only arms the reset. Any other action, here the pointer toggle,
            // disarms it.
            click(ann, "#ResetAllButton");
            assertEquals("Confirm?", page(ann, "#ResetLabel.Text"));
            click(ann, "#TogglePointer");
            assertEquals("Reset All", page(ann, "#ResetLabel.Text"));
            // Two clicks in a row reset both configs, close the page, save the defaults and
            // rebuild the HUD. The pointer, turned off by the disarming click, is back on.
            click(ann, "#ResetAllButton");
            click(ann, "#ResetAllButton");

            assertNull(client(ann).pageState());
            assertTrue(MinimapApi.get().getMinimapConfig(ann).getShowCompass());
            assertTrue(MinimapApi.get().getMinimapConfig(ann).getShowPointer());
            assertEquals("MEDIUM", MinimapApi.get().getWailaConfig(ann).getWailaSize());
            waitFor(() -> "true".equals(server.playerFile(ann, "").getProperty("showCompass")), "the saved defaults");
            waitFor(() -> Boolean.TRUE.equals(hud(ann, "#CompassN.Visible")), "the HUD rebuilt with the defaults");
        }
    }

    @Test
    void previewFollowsSlidersAndStopsWhenThePageCloses() throws Exception {
        try (StandInServer server = new StandInServer(dir)) {
            PlayerRef ann = openSettings(server);
            waitFor(() -> page(ann, "#PreviewMap.AssetPath") != null, "the preview");
            assertTrue(client(ann).assets().containsKey(String.valueOf(page(ann, "#PreviewMap.AssetPath"))));
            // Preview anchor at the default display size. Setting the display size to 150 shrinks
            // it to 198x198.
            assertEquals("(Left: 75, Top: 65, Width: 298, Height: 298)", String.valueOf(page(ann, "#PreviewMap.Anchor")));

            set(ann, "#DisplaySize", "150");
            waitFor(() -> String.valueOf(page(ann, "#PreviewMap.Anchor")).endsWith("Width: 198, Height: 198)"), "the smaller preview");

            // After the page is dismissed, a move and a 1.2 s wait must not send any new asset
            // under /preview/.
            client(ann).dismiss();
            Thread.sleep(200);
            long previews = client(ann).assets().keySet().stream().filter(k -> k.contains("/preview/")).count();
            server.move(ann, 60, 64, 60, 90, 0);
            Thread.sleep(1200);
            assertEquals(previews, client(ann).assets().keySet().stream().filter(k -> k.contains("/preview/")).count());
        }
    }
}
