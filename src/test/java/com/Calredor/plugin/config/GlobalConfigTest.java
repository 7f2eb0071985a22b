/*
 * Calls GlobalConfig.load on an empty temporary directory in three states: with no file, with a
 * file that sets only some keys, and with something at the file's path that cannot be read. Each
 * test checks which flags come back, and the first also reads the written file back.
 */
package com.Calredor.plugin.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlobalConfigTest {

    @TempDir
    Path dir;

    @Test
    void missingFileIsWrittenWithTheDefaults() throws Exception {
        GlobalConfig c = GlobalConfig.load(dir);

        assertTrue(c.isWailaGloballyEnabled());
        assertTrue(c.isWailaAllowPlayerToggle());
        assertFalse(c.isWailaDefaultEnabled());
        assertFalse(c.isCoordinatesGloballyDisabled());
        assertFalse(c.isDiagnosticsEnabled());
        Properties written = new Properties();
        try (var in = Files.newInputStream(dir.resolve("config.properties"))) {
            written.load(in);
        }
        assertTrue(Boolean.parseBoolean(written.getProperty("waila.globallyEnabled")));
        assertFalse(Boolean.parseBoolean(written.getProperty("coordinates.globallyDisabled")));
    }

    @Test
    void writtenKeysAreReadAndMissingKeysFallBack() throws Exception {
        // Only three keys are written, so the other two must come from the defaults.
        Files.writeString(dir.resolve("config.properties"),
            "waila.globallyEnabled=false\ncoordinates.globallyDisabled=true\ndiagnostics.enabled=true\n");

        GlobalConfig c = GlobalConfig.load(dir);

        assertFalse(c.isWailaGloballyEnabled());
        assertTrue(c.isCoordinatesGloballyDisabled());
        assertTrue(c.isDiagnosticsEnabled());
        assertTrue(c.isWailaAllowPlayerToggle());
        assertFalse(c.isWailaDefaultEnabled());
    }

    @Test
    void unreadableFileReadsAsDefaults() throws Exception {
        // A directory is created at the file's path, so the path exists but reading it as a file
        // fails and load falls back to the defaults.
        Files.createDirectory(dir.resolve("config.properties"));

        GlobalConfig c = GlobalConfig.load(dir);

        assertTrue(c.isWailaGloballyEnabled());
        assertFalse(c.isCoordinatesGloballyDisabled());
    }
}
