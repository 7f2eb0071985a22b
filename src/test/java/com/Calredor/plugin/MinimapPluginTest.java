/*
 * Starts the plugin through StandInServer on a fresh temporary data directory, then joins players
 * and drives them with commands and MinimapApi calls. Results are checked in the chat replies, the
 * HUD properties the client holds, the captured log lines and the per-player properties files.
 * Saves happen off the test thread, so most checks poll with waitFor instead of asserting at once.
 * Most tests use try-with-resources, so every player leaves and the plugin stops, after which
 * MinimapApi reports unavailable.
 */
package com.Calredor.plugin;

import static com.Calredor.plugin.StandInServer.client;
import static com.Calredor.plugin.StandInServer.hud;
import static com.Calredor.plugin.StandInServer.lastChat;
import static com.Calredor.plugin.StandInServer.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Calredor.plugin.external.MinimapApi;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinimapPluginTest {

    /**
     * JUnit gives each test its own empty directory, so no saved state carries over between tests.
     */
    @TempDir
    Path dir;

    @Test
    void setupWritesSettingsAndCopiesLegacyFilesWithoutOverwriting() throws Exception {
        // The legacy folder is relative to the working directory, not the temp directory. That is
        // why the finally block deletes the whole "plugins" tree.
        Path legacy = Path.of("plugins", "MinimapPlugin");
        Files.createDirectories(legacy.resolve("player_configs"));
        try {
            Files.writeString(legacy.resolve("player_configs/old.properties"), "marginTop=7\n");
            // The legacy and current settings files disagree on purpose. Diagnostics being on
            // after start proves the existing data-dir file was kept rather than overwritten by
            // the legacy copy.
            Files.writeString(legacy.resolve("config.properties"), "diagnostics.enabled=false\n");
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("config.properties"), "diagnostics.enabled=true\n");
            // The mark is taken before the server starts, so only startup lines are searched.
            int mark = StandInServer.logMark();

            try (StandInServer server = new StandInServer(dir)) {
                List<String> log = StandInServer.logSince(mark);
                assertTrue(log.stream().anyMatch(l -> l.contains("MinimapPlugin v" + PluginVersion.get())));
                assertTrue(log.stream().anyMatch(l -> l.contains("MinimapPlugin setup complete.")));
                // The legacy player file has been copied into the data directory with its content
                // unchanged.
                assertEquals("marginTop=7\n", Files.readString(dir.resolve("player_configs/old.properties")));
                assertEquals("diagnostics.enabled=true\n", Files.readString(dir.resolve("config.properties")));
                assertTrue(server.plugin.isDiagnosticsEnabled());
            }
        } finally {
            try (var files = Files.walk(Path.of("plugins"))) {
                // Reverse order visits children before their parents, so each directory is already
                // empty when it is deleted.
                files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    @Test
    void joinDeliversTheLayoutAndShowsTheHud() {
        int mark = StandInServer.logMark();
        try (StandInServer server = new StandInServer(dir)) {
            PlayerRef ann = server.joinWithHud("Ann");

            // The first HUD document is the generated one whose name starts with
            // "minimap-runtime-", and the WAILA layout is sent as well.
            List<String> docs = client(ann).hudDocuments(StandInServer.HUD);
            assertTrue(docs.get(0).startsWith("minimap-runtime-"));
            assertTrue(docs.contains("Hud/waila.ui"));
            assertTrue(client(ann).assets().keySet().stream().anyMatch(k -> k.startsWith("UI/Custom/minimap-mask-")));
            waitFor(() -> StandInServer.logSince(mark).stream().anyMatch(l -> l.contains("Started minimap tick")), "the tick");
            // The clock label only has text once a tick has drawn the HUD.
            waitFor(() -> hud(ann, "#TimeLabel.Text") != null, "a tick's clock");
            // The temp directory started empty, so this file can only have been written by
            // startup.
            assertTrue(Files.exists(dir.resolve("config.properties")));
            assertEquals(List.of(), client(ann).errors());
        }
    }

    @Test
    void toggleHidesSavesAndSurvivesRejoin() {
        try (StandInServer server = new StandInServer(dir)) {
            PlayerRef ann = server.joinWithHud("Ann");

            server.command(ann, "/minimap toggle");
            assertEquals("Minimap disabled.", lastChat(ann));
            assertEquals(false, hud(ann, "#MinimapRoot.Visible"));
            // An empty suffix selects the minimap file. Saving happens in the background, so the
            // test polls until the file shows the change.
            waitFor(() -> "false".equals(server.playerFile(ann, "").getProperty("minimapEnabled")), "the saved off state");
            MinimapApi.get().applyMinimapConfig(ann, MinimapApi.get().getMinimapConfig(ann).toBuilder().displaySizePx(300).build());
            waitFor(() -> "300".equals(server.playerFile(ann, "").getProperty("displaySizePx")), "the settings saved while off");
            assertEquals("false", server.playerFile(ann, "").getProperty("minimapEnabled"));

            int mark = StandInServer.logMark();
            server.leave(ann);
            waitFor(() -> StandInServer.logSince(mark).stream().anyMatch(l -> l.contains("Saved minimapEnabled=false for Ann")),
                    "the leave's saves");
            // Rejoins with no HUD wait, because the saved off state means the HUD never appears.
            PlayerRef again = server.join("Ann");
            try {
                // A fixed pause is used because the absence of the HUD cannot be polled for.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            assertNull(hud(again));
            server.command(again, "/minimap toggle");
            assertEquals("Minimap enabled.", lastChat(again));
            waitFor(() -> Boolean.TRUE.equals(hud(again, "#MinimapRoot.Visible")), "the HUD shown again");
        }
    }

    @Test
    void diagnosticsTargetOnePlayerRetargetAndTurnOff() throws Exception {
        try (StandInServer server = new StandInServer(dir)) {
            PlayerRef ann = server.joinWithHud("Ann");
            server.joinWithHud("Bob");

            // Without a name the command flips logging for all players: the first call turns it
            // on, the second turns it off.
            server.command(ann, "/minimap diagnostics");
            assertEquals("Minimap diagnostics logging enabled for all players.", lastChat(ann));
            server.command(ann, "/minimap diagnostics");
            assertEquals("Minimap diagnostics logging disabled.", lastChat(ann));
            server.command(ann, "/minimap diagnostics Zed");
            assertEquals("No online player named 'Zed'.", lastChat(ann));
            // Names match regardless of case: "ann" targets Ann and "bOB" targets Bob. Naming Bob
            // while Ann is targeted moves the target rather than turning logging off.
            server.command(ann, "/minimap diagnostics ann");
            assertEquals("Minimap diagnostics logging enabled for Ann.", lastChat(ann));
            server.command(ann, "/minimap diagnostics bOB");
            assertEquals("Minimap diagnostics logging enabled for Bob.", lastChat(ann));

            int mark = StandInServer.logMark();
            waitFor(() -> StandInServer.logSince(mark).stream().anyMatch(l -> l.contains("Minimap diagnostics for Bob")),
                "Bob's diagnostics summary");
            // After retargeting, only Bob's summaries appear in the log.
            assertFalse(StandInServer.logSince(mark).stream().anyMatch(l -> l.contains("Minimap diagnostics for Ann")));

            // Naming the current target again, in any case, turns logging off for the whole
            // plugin.
            server.command(ann, "/minimap diagnostics BOB");
            assertEquals("Minimap diagnostics logging disabled.", lastChat(ann));
            assertFalse(server.plugin.isDiagnosticsEnabled());
        }
    }

    @Test
    void wailaOnAndOffAnswerAndSave() {
        try (StandInServer server = new StandInServer(dir)) {
            PlayerRef ann = server.joinWithHud("Ann");

            // WAILA starts off for a new player, so "off" reports that it is already disabled.
            server.command(ann, "/minimap waila off");
            assertEquals("Target Info is already disabled.", lastChat(ann));
            server.command(ann, "/minimap waila on");
            assertEquals("Target Info enabled \u2014 look at a block or entity to see info.", lastChat(ann));
            server.command(ann, "/minimap waila on");
            assertEquals("Target Info is already enabled.", lastChat(ann));
            // The "_waila" suffix selects the separate WAILA file.
            waitFor(() -> "true".equals(server.playerFile(ann, "_waila").getProperty("wailaEnabled")), "the saved choice");
            MinimapApi.get().applyWailaConfig(ann, MinimapApi.get().getWailaConfig(ann).toBuilder().wailaSize("LARGE").build());
            waitFor(() -> "LARGE".equals(server.playerFile(ann, "_waila").getProperty("wailaSize")), "the WAILA settings saved");
            // Applying a new WAILA config kept the enabled choice saved before it.
            assertEquals("true", server.playerFile(ann, "_waila").getProperty("wailaEnabled"));
            server.command(ann, "/minimap waila off");
            assertEquals("Target Info disabled.", lastChat(ann));
            waitFor(() -> "false".equals(server.playerFile(ann, "_waila").getProperty("wailaEnabled")), "the saved choice");
        }
    }

    @Test
    void wailaRefusedWhenManagedAndAbsentWhenDisabled() throws Exception {
        // Each server gets its own subdirectory, so the two settings files never mix. Joining
        // without a HUD wait is enough for a chat reply.
        try (StandInServer server = StandInServer.withSettings(dir.resolve("a"), "waila.allowPlayerToggle=false\n")) {
            PlayerRef ann = server.join("Ann");
            server.command(ann, "/minimap waila on");
            assertEquals("Target Info is managed by the server and cannot be toggled.", lastChat(ann));
            server.command(ann, "/minimap waila off");
            assertEquals("Target Info is managed by the server and cannot be toggled.", lastChat(ann));
        }
        try (StandInServer server = StandInServer.withSettings(dir.resolve("b"), "waila.globallyEnabled=false\n")) {
            PlayerRef ann = server.join("Ann");
            server.command(ann, "/minimap waila on");
            // With WAILA disabled server-wide, the waila subcommand is not offered, and the usage
            // line lists only the other three.
            assertEquals("Usage: /minimap <toggle|settings|diagnostics>", lastChat(ann));
        }
    }

    @Test
    void leaveAndShutdownSaveEveryPlayersState() {
        // Try-with-resources is not used, because the test calls stop itself and reads files
        // afterwards. Bob is therefore disconnected by hand at the end.
        StandInServer server = new StandInServer(dir);
        PlayerRef ann = server.joinWithHud("Ann");
        PlayerRef bob = server.joinWithHud("Bob");
        server.command(ann, "/minimap waila on");
        server.command(bob, "/minimap toggle");

        server.leave(ann);
        // Leaving must save all three of Ann's values, so the test polls until every one is on
        // disk.
        waitFor(() -> "true".equals(server.playerFile(ann, "").getProperty("minimapEnabled"))
            && "true".equals(server.playerFile(ann, "_waila").getProperty("wailaEnabled"))
            && server.playerFile(ann, "").getProperty("displaySizePx") != null, "Ann's saved state");

        // Bob's files are read straight after stop without waiting, so stop must have written them
        // before it returns.
        server.plugin.stop();
        // 250 is the default display size; Bob never changed it.
        assertEquals("250", server.playerFile(bob, "").getProperty("displaySizePx"));
        assertEquals("false", server.playerFile(bob, "_waila").getProperty("wailaEnabled"));
        assertEquals("false", server.playerFile(bob, "").getProperty("minimapEnabled"));
        assertFalse(MinimapApi.isAvailable());
        com.hypixel.hytale.server.core.universe.Universe.get().disconnect(bob);
    }

    @Test
    void apiTogglesAndReplacesConfigLikeTheCommands() {
        try (StandInServer server = new StandInServer(dir)) {
            PlayerRef ann = server.joinWithHud("Ann");
            MinimapApi api = MinimapApi.get();

            api.setMinimapEnabled(ann, false);
            assertFalse(api.isMinimapEnabled(ann));
            assertEquals(false, hud(ann, "#MinimapRoot.Visible"));
            api.setMinimapEnabled(ann, true);
            assertEquals(true, hud(ann, "#MinimapRoot.Visible"));
            api.setWailaEnabled(ann, true);
            assertTrue(api.isWailaEnabled(ann));

            api.applyMinimapConfig(ann, api.getMinimapConfig(ann).toBuilder().displaySizePx(300).build());
            // The frame anchor shows the rebuilt HUD at the new 300-pixel size.
            waitFor(() -> "(Left: 0, Top: 0, Width: 300, Height: 300)".equals(String.valueOf(hud(ann, "#FrameOverlay.Anchor"))), "the rebuilt HUD");
            // Rebuilding the minimap config leaves WAILA on.
            assertTrue(api.isWailaEnabled(ann));
            api.resetMinimapConfig(ann);
            // A reset brings back the default size of 250, and the HUD is rebuilt to match.
            assertEquals(250, api.getMinimapConfig(ann).getDisplaySizePx());
            waitFor(() -> "(Left: 0, Top: 0, Width: 250, Height: 250)".equals(String.valueOf(hud(ann, "#FrameOverlay.Anchor"))), "the reset HUD");
        }
        // Closing the server stopped the plugin, which unregistered the API.
        assertFalse(MinimapApi.isAvailable());
    }
}
