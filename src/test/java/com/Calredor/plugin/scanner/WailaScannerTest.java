/*
 * Checks WailaScanner's name formatting on sample ids: the namespace and a leading Rock are
 * dropped, words are reordered, blank input gives Unknown Block, and entity ids are title-cased.
 */
package com.Calredor.plugin.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WailaScannerTest {

    @Test
    void blockNamesDropNoiseReverseDescriptorsAndKeepTheTypeLast() {
        assertEquals("Cobble Granite Slab", WailaScanner.formatBlockName("hytale:Rock_Granite_Cobble_Slab"));
        assertEquals("Planks Oak Wood", WailaScanner.formatBlockName("Wood_Oak_Planks"));
        // A lowercase namespaced id comes back unchanged.
        assertEquals("x:ore_stone", WailaScanner.formatBlockName("x:ore_stone"));
        assertEquals("Unknown Block", WailaScanner.formatBlockName(" "));
        assertEquals("Trork Warrior", WailaScanner.formatEntityName("trork_WARRIOR"));
    }
}
