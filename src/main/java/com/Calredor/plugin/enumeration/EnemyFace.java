package com.Calredor.plugin.enumeration;

import java.util.Locale;

/**
 * Enemy family used to pick a face shape for a mob.
 *
 * <p>Classification is keyword-based: the mob's role/display name is
 * lowercased and scanned for the first keyword fragment that matches,
 * checking the families in declaration order.
 */
public enum EnemyFace {
    /** Matches "skeleton". */
    SKELETON("skeleton"),

    /** Matches zombie-family and ghost-family mobs. */
    UNDEAD("zombie", "undead", "wraith", "ghost"),

    /** Matches arthropods. */
    SPIDER("spider", "scorpion", "scarak", "crawler", "larva"),

    /** Matches void- and demon-family mobs. */
    VOID("void", "demon"),

    /** Matches golems, spirits and other elemental creatures. */
    ELEMENTAL("golem", "spark", "spirit", "emberwulf", "magma", "dragon", "yeti", "klops"),

    /** Matches NPC-like enemies (Trork, goblins, bandits). */
    HUMANOID("trork", "goblin", "outlander", "cultist", "bandit"),

    /** Matches predators (wolves, raptors, etc.). */
    PREDATOR("wolf", "wulf", "hyena", "leopard", "tiger", "sabertooth", "bear", "grizzly",
            "crocodile", "shark", "raptor", "rex", "snake"),

    /** Fallback used when nothing else matches. */
    MONSTER;

    private final String[] fragments;

    EnemyFace(String... fragments) {
        this.fragments = fragments;
    }

    /**
     * Resolve a family from a mob's role name.
     * Returns {@link #MONSTER} if the name is null or no keyword matches.
     */
    public static EnemyFace classify(String roleName) {
        // A null name is not scanned and goes straight to the fallback.
        if (roleName == null) return MONSTER;
        // Locale.ROOT keeps lowercasing independent of the default locale. Every fragment is
        // lowercase, so matching ignores case.
        String lower = roleName.toLowerCase(Locale.ROOT);
        // Families are tried in declaration order and the first hit wins. "emberwulf" resolves to
        // ELEMENTAL, not PREDATOR through "wulf", only because ELEMENTAL is declared first.
        for (EnemyFace f : values()) {
            for (String frag : f.fragments) {
                if (lower.contains(frag)) return f;
            }
        }
        // MONSTER has no fragments, so the loop never returns it; this line is the only way to
        // reach it.
        return MONSTER;
    }
}
