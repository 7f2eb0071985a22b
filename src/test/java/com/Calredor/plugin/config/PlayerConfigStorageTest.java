/*
 * Round-trips a player's settings through PlayerConfigStorage and checks that a hand-written file
 * with an unknown value still loads. Each test uses a fresh temporary directory and a random UUID,
 * so the stored files never collide.
 */
package com.Calredor.plugin.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.Calredor.plugin.enumeration.TimePosition;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerConfigStorageTest {

    @TempDir
    Path dir;

    @Test
    void timePositionAndWailaOpacitySurviveSaveAndLoad() {
        UUID id = UUID.randomUUID();
        PlayerConfigStorage storage = new PlayerConfigStorage(dir);
        MinimapConfig config = MinimapConfig.createDefault().toBuilder()
            .timePosition(TimePosition.BELOW).displaySizePx(300).opacity(35).build();

        storage.save(id, config, "Ann");
        storage.saveWaila(id, config, "Ann");
        // The storage is closed before a second instance reads the same directory, so both writes
        // are finished.
        storage.close();
        PlayerConfigStorage reopened = new PlayerConfigStorage(dir);

        assertEquals(TimePosition.BELOW, reopened.load(id, "Ann").getTimePosition());
        assertEquals(300, reopened.load(id, "Ann").getDisplaySizePx());
        // The opacity is read back through loadWaila, from the separate WAILA file that saveWaila
        // wrote.
        assertEquals(35, reopened.loadWaila(id, "Ann").getOpacity());
    }

    @Test
    void unknownTimePositionFallsBackToCorner() throws Exception {
        UUID id = UUID.randomUUID();
        Files.createDirectories(dir.resolve("player_configs"));
        // "above" is not a known time position, so loading falls back to CORNER while still
        // reading the other keys, such as marginTop.
        Files.writeString(dir.resolve("player_configs/" + id + ".properties"),
            "schemaVersion=20\ntimePosition=above\nmarginTop=40\n");

        MinimapConfig loaded = new PlayerConfigStorage(dir).load(id, "Ann");

        assertEquals(TimePosition.CORNER, loaded.getTimePosition());
        assertEquals(40, loaded.getMarginTop());
    }
}
