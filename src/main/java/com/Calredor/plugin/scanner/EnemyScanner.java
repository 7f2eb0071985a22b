/*
 * Filters a batch of entity samples down to hostile ones and publishes their positions for
 * readers. processFromSharedData tests each role name against a keyword list, builds a fresh list
 * of float arrays holding x, z, the EnemyFace ordinal and the icon id, then swaps it in with one
 * volatile write. Readers of getPositions therefore see a whole old or new list, never one being
 * filled; clear swaps in an empty list.
 */
package com.Calredor.plugin.scanner;

import com.Calredor.plugin.enumeration.EnemyFace;
import com.Calredor.plugin.render.EnemyIconResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class EnemyScanner {

    /**
     * Matched as lowercase substrings, so "wolf" also matches a role like "dire_wolf_alpha".
     */
    private static final String[] ENEMY_NAMES = {
        "void", "crawler", "skeleton", "zombie", "undead", "wraith", "ghost",
        "trork", "goblin", "outlander", "cultist", "scarak", "bandit", "golem",
        "spark", "spirit", "emberwulf",
        "dragon", "yeti", "spider", "scorpion", "snake", "larva", "demon", "magma",
        "wolf", "wulf", "hyena", "leopard", "tiger", "sabertooth",
        "bear", "grizzly", "crocodile", "shark", "raptor", "rex",
        "hostile", "enemy", "monster",
    };

    private volatile List<float[]> positions = Collections.emptyList();

    /**
     * Only the first count entries of each array are read, so every array needs at least count
     * elements.
     */
    public void processFromSharedData(double[] x, double[] z, String[] roles, int count) {
        List<float[]> next = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            if (isHostile(roles[i])) {
                next.add(new float[]{(float) x[i], (float) z[i],
                    EnemyFace.classify(roles[i]).ordinal(),
                    EnemyIconResolver.idFor(roles[i])});
            }
        }
        // An empty batch publishes the shared empty list rather than a new wrapper.
        positions = next.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(next);
    }

    public List<float[]> getPositions() { return positions; }

    public void clear() { positions = Collections.emptyList(); }

    private static boolean isHostile(String roleName) {
        String lower = roleName.toLowerCase(Locale.ROOT);
        for (String enemy : ENEMY_NAMES) {
            if (lower.contains(enemy)) return true;
        }
        return false;
    }
}
