/*
 * Places blocks and creatures around a player on a test server and checks the overlay panels that
 * name what the player faces. It covers which target wins, when the panel clears, how the medium
 * and large panels stay in step, the on/off command, and saved settings after rejoining. The
 * player starts at the origin. Heading 0 looks toward negative z and heading 180 toward positive
 * z.
 */
package com.Calredor.plugin.ui;

import static com.Calredor.plugin.StandInServer.client;
import static com.Calredor.plugin.StandInServer.hud;
import static com.Calredor.plugin.StandInServer.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.Calredor.plugin.StandInServer;
import com.Calredor.plugin.external.MinimapApi;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.nio.file.Path;
import java.util.List;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WailaOverlayTest {

    @TempDir
    Path dir;

    /**
     * Shortens the tick, waits for the rebuilt HUD to draw once, then switches the overlay on by
     * command.
     */
    private static PlayerRef joinLooking(StandInServer server) {
        PlayerRef ann = server.joinWithHud("Ann");
        MinimapApi api = MinimapApi.get();
        api.applyMinimapConfig(ann, api.getMinimapConfig(ann).toBuilder().updateRateMs(100).build());
        waitFor(() -> hud(ann, "#TimeLabel.Text") == null, "the rebuilt HUD");
        waitFor(() -> hud(ann, "#TimeLabel.Text") != null, "the rebuilt HUD's first tick");
        server.command(ann, "/minimap waila on");
        return ann;
    }

    private static void block(StandInServer server, String id, int x, int y, int z) {
        // Looks up the block's index in the asset map by its full id and writes it into the
        // world's chunk store.
        server.world.getChunkStore().setBlock(x, y, z, BlockType.getAssetMap().getIndex(id));
    }

    @Test
    void blockInRangeIsNamedAndClearedWhenLookingAway() {
        try (StandInServer server = new StandInServer(dir)) {
            block(server, "hytale:Rock_Granite_Cobble_Slab", 0, 65, -3);
            block(server, "hytale:Soil_Grass", 0, 65, 12);
            PlayerRef ann = joinLooking(server);

            // The name follows WailaScanner.formatBlockName. The producer line comes from the id's
            // namespace, and the path line shows the id unchanged.
            waitFor(() -> "Cobble Granite Slab".equals(hud(ann, "#WailaNameMedium.Text")), "the block's name");
            assertEquals(true, hud(ann, "#WailaMedium.Visible"));
            assertEquals("Hytale", hud(ann, "#WailaProducerMedium.Text"));
            assertEquals("hytale:Rock_Granite_Cobble_Slab", hud(ann, "#WailaPathMedium.Text"));

            server.move(ann, 0, 64, 0, 180, 0);
            // Facing positive z, the grass 12 blocks away is out of range, so the overlay hides.
            // From z=3 it is 9 blocks away and gets named.
            waitFor(() -> Boolean.FALSE.equals(hud(ann, "#WailaMedium.Visible")), "the overlay cleared (the grass is out of range)");
            server.move(ann, 0, 64, 3, 180, 0);
            waitFor(() -> "Soil".equals(hud(ann, "#WailaNameMedium.Text")), "the grass in range");
        }
    }

    @Test
    void creatureNearerThanTheBlockWins() {
        try (StandInServer server = new StandInServer(dir)) {
            block(server, "hytale:Wood_Oak_Planks", 0, 65, -5);
            // Looking toward negative z from z=0.5, the creature at 3 blocks is nearer than the
            // planks, and the zombie is beyond both.
            server.world.spawnNpc("Trork_Warrior", new Vector3d(0.5, 64, -2.5));
            server.world.spawnNpc("Zombie", new Vector3d(0.5, 64, -8.5));
            PlayerRef ann = joinLooking(server);
            server.move(ann, 0.5, 64, 0.5, 0, 0);

            waitFor(() -> "Trork Warrior".equals(hud(ann, "#WailaNameMedium.Text")), "the creature");
            assertEquals(true, hud(ann, "#WailaMedium.Visible"));
            // At z=-3.5 the creature is behind the player, and the planks come before the zombie.
            server.move(ann, 0.5, 64, -3.5, 0, 0);
            waitFor(() -> "Planks Oak Wood".equals(hud(ann, "#WailaNameMedium.Text")), "the block before the far creature");
            // A block fills the icon slot with one inline element, while a creature leaves it
            // empty.
            assertEquals(1, client(ann).hudInline(StandInServer.HUD, "#WailaIconSlotMedium").size());
            server.move(ann, 0.5, 64, 0.5, 0, 0);
            waitFor(() -> "Trork Warrior".equals(hud(ann, "#WailaNameMedium.Text")), "the creature again");
            assertEquals(List.of(), client(ann).hudInline(StandInServer.HUD, "#WailaIconSlotMedium"));

            // The medium panel last held the block; switching back to it on the creature shows no block lines.
            server.move(ann, 0.5, 64, -3.5, 0, 0);
            waitFor(() -> "Planks Oak Wood".equals(hud(ann, "#WailaNameMedium.Text")), "the block again");
            MinimapApi api = MinimapApi.get();
            // The size is switched to large while the planks are shown, and the creature is then
            // targeted in the large panel.
            api.applyWailaConfig(ann, api.getWailaConfig(ann).toBuilder().wailaSize("LARGE").build());
            server.move(ann, 0.5, 64, 0.5, 0, 0);
            waitFor(() -> "Trork Warrior".equals(hud(ann, "#WailaNameLarge.Text")), "the creature in the large panel");
            api.applyWailaConfig(ann, api.getWailaConfig(ann).toBuilder().wailaSize("MEDIUM").build());
            waitFor(() -> "Trork Warrior".equals(hud(ann, "#WailaNameMedium.Text")) && Boolean.TRUE.equals(hud(ann, "#WailaMedium.Visible")),
                "the creature in the medium panel");
            // The producer and path lines are emptied rather than left holding the planks' values.
            assertEquals("", hud(ann, "#WailaProducerMedium.Text"));
            assertEquals("", hud(ann, "#WailaPathMedium.Text"));
            assertEquals(List.of(), client(ann).hudInline(StandInServer.HUD, "#WailaIconSlotMedium"));
        }
    }

    @Test
    void wailaOffHidesAndOnShowsAgain() {
        try (StandInServer server = new StandInServer(dir)) {
            block(server, "hytale:Soil_Grass", 0, 65, -3);
            PlayerRef ann = joinLooking(server);
            waitFor(() -> Boolean.TRUE.equals(hud(ann, "#WailaMedium.Visible")), "the overlay");

            // Off hides the panel at a later tick, and on shows it again over the same block.
            server.command(ann, "/minimap waila off");
            waitFor(() -> Boolean.FALSE.equals(hud(ann, "#WailaMedium.Visible")), "the overlay hidden");
            server.command(ann, "/minimap waila on");
            waitFor(() -> Boolean.TRUE.equals(hud(ann, "#WailaMedium.Visible")), "the overlay again");
        }
    }

    @Test
    void savedWailaSettingsAreUsedAfterRejoining() {
        try (StandInServer server = new StandInServer(dir)) {
            block(server, "hytale:Soil_Grass", 0, 65, -3);
            PlayerRef ann = joinLooking(server);
            MinimapApi api = MinimapApi.get();
            // Large size with producer and icon hidden, saved per player in the _waila file.
            api.applyWailaConfig(ann, api.getWailaConfig(ann).toBuilder().wailaSize("LARGE").showProducer(false).showIcon(false).build());
            waitFor(() -> Boolean.TRUE.equals(hud(ann, "#WailaLarge.Visible")), "the large overlay");

            server.leave(ann);
            // The rejoin reads the WAILA file once the applied size and the on state are written.
            waitFor(() -> "LARGE".equals(server.playerFile(ann, "_waila").getProperty("wailaSize"))
                    && "true".equals(server.playerFile(ann, "_waila").getProperty("wailaEnabled")), "the leave's saves");
            // This is a plain join with no on command. The overlay comes back because the saved
            // state is on.
            PlayerRef again = server.joinWithHud("Ann");
            waitFor(() -> Boolean.TRUE.equals(hud(again, "#WailaLarge.Visible")), "the large overlay after rejoining");
            // Producer and icon stay hidden as saved, while the path line, left at its setting, is
            // shown.
            assertEquals(false, hud(again, "#WailaProducerLarge.Visible"));
            assertEquals(false, hud(again, "#WailaIconGroupLarge.Visible"));
            assertEquals(true, hud(again, "#WailaPathLarge.Visible"));
        }
    }
}
