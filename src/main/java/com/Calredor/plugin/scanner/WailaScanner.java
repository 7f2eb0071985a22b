package com.Calredor.plugin.scanner;

import com.hypixel.hytale.logger.HytaleLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Resolves the block/entity the player is looking at from collected snapshots.
 * Snapshots are injected via
 * {@link #resolveFromSharedData(WorldCollector.Snapshot, Consumer)}.
 */
public final class WailaScanner {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final double MAX_RANGE = 10.0;
    private static final double ENTITY_RADIUS = 0.4;
    private static final double ENTITY_HALF_HEIGHT = 0.9;

    private static final Set<String> STRIP_WORDS = Set.of(
        "plant", "crop", "ore", "rock", "stone", "tile", "sand", "gravel", "dirt", "grass"
    );
    private static final Set<String> TYPE_SUFFIX_WORDS = Set.of(
        "block", "slab", "stair", "stairs", "wall", "fence", "door", "trapdoor",
        "pane", "log", "wood", "leaves", "glass", "pillar", "column", "bricks", "brick"
    );

    private final AtomicBoolean scanning = new AtomicBoolean(false);

    public record WailaTarget(WailaTarget.Type type, String name, String namespacedId) {
        public enum Type { NONE, BLOCK, ENTITY }

        public static final WailaTarget NONE = new WailaTarget(Type.NONE, "", "");

        public boolean hasTarget() {
            return type != Type.NONE;
        }
    }

    /**
     * Snapshot of block data.
     */
    private record BlockSnapshot(String rawId, double targetX, double targetY, double targetZ) {}

    /**
     * Snapshot of entity data.
     */
    private record EntitySnapshot(
        double[] x, double[] y, double[] z,
        String[] roleNames, int size
    ) {}

    /**
     * Resolve from the consolidated SharedData transport. Calls made while a
     * previous resolve is still running are dropped.
     *
     * @param snap     the latest collected snapshot
     * @param callback receives the target (always non-null)
     */
    public void resolveFromSharedData(
        WorldCollector.Snapshot snap,
        Consumer<WailaTarget> callback
    ) {
        // A call made while another resolve runs returns at once, and its callback is never
        // invoked.
        if (!scanning.compareAndSet(false, true)) {
            return;
        }

        try {
            if (!snap.validPosition || !snap.hasLookDir) {
                callback.accept(WailaTarget.NONE);
                return;
            }

            BlockSnapshot blockSnap = null;
            if (snap.hasBlock) {
                blockSnap = new BlockSnapshot(snap.blockId, snap.blockTX, snap.blockTY, snap.blockTZ);
            }

            EntitySnapshot entitySnap = null;
            if (snap.entityCount > 0) {
                entitySnap = new EntitySnapshot(
                    snap.entityX, snap.entityY, snap.entityZ,
                    snap.entityRoles, snap.entityCount
                );
            }

            // hasTransform is always true from here, so block distance is always measured from the
            // eye.
            WailaTarget result = resolve(blockSnap, entitySnap,
                true, snap.eyeX, snap.eyeY, snap.eyeZ,
                snap.dirX, snap.dirY, snap.dirZ);
            callback.accept(result);
        } catch (Throwable t) {
            LOGGER.atFine().withCause(t).log("WAILA resolveFromSharedData error");
            callback.accept(WailaTarget.NONE);
        } finally {
            // The flag is released on every exit path, including the early NONE return and errors.
            scanning.set(false);
        }
    }

    /**
     * Resolve block/entity target from snapshots.
     * If hasTransform is true, it checks entity ray intersection and compares with block distance.
     */
    private static WailaTarget resolve(BlockSnapshot blockSnap, EntitySnapshot entitySnap,
                                        boolean hasTransform,
                                        double eyeX, double eyeY, double eyeZ,
                                        double dirX, double dirY, double dirZ) {
        // 1. Process Block
        WailaTarget blockTarget = WailaTarget.NONE;
        double blockDist = Double.MAX_VALUE;
        if (blockSnap != null) {
            blockTarget = new WailaTarget(WailaTarget.Type.BLOCK, formatBlockName(blockSnap.rawId()), blockSnap.rawId());
            if (hasTransform) {
                // +0.5 measures to the block center rather than its corner.
                double dx = (blockSnap.targetX() + 0.5) - eyeX;
                double dy = (blockSnap.targetY() + 0.5) - eyeY;
                double dz = (blockSnap.targetZ() + 0.5) - eyeZ;
                blockDist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            } else {
                blockDist = 0.0; // No eye position, give the block maximum preference
            }
        }

        // 2. Process Entities (requires transform)
        WailaTarget entityTarget = WailaTarget.NONE;
        double entityDist = Double.MAX_VALUE;
        if (hasTransform && entitySnap != null) {
            EntityHit hit = checkEntities(eyeX, eyeY, eyeZ, dirX, dirY, dirZ, entitySnap);
            if (hit != null) {
                entityTarget = new WailaTarget(WailaTarget.Type.ENTITY, formatEntityName(hit.name()), "");
                entityDist = hit.distance();
            }
        }

        // 3. Compare: Entity wins if it is closer than the block or on ties
        if (entityTarget.hasTarget() && entityDist <= blockDist) {
            return entityTarget;
        } else if (blockTarget.hasTarget()) {
            return blockTarget;
        } else if (entityTarget.hasTarget()) {
            return entityTarget; // should not occur
        }

        return WailaTarget.NONE;
    }

    private record EntityHit(String name, double distance) {}

    /** Pure function: ray cast against entity snapshot. Returns closest hit or null.
     *
     * <p>Each candidate must be within MAX_RANGE of the ray origin, the ray's
     * horizontal closest approach must lie within ENTITY_RADIUS of it, and the
     * ray's height at that point must lie within the entity's vertical extent.
     * The reported distance is the horizontal ray parameter at closest approach. */
    private static EntityHit checkEntities(double ox, double oy, double oz,
                                             double dx, double dy, double dz,
                                             EntitySnapshot snap) {
        double bestDist = Double.MAX_VALUE;
        String bestName = null;

        // Squared horizontal length of the look direction. A near-vertical look has no usable
        // horizontal closest approach, so no entity can be hit.
        double dxdzDot = dx * dx + dz * dz;
        if (dxdzDot < 1e-10) {
            return null;
        }

        // The coordinate and role arrays must hold at least size entries.
        for (int i = 0; i < snap.size; i++) {
            double ex = snap.x[i];
            double ey = snap.y[i];
            double ez = snap.z[i];

            // Cheap 3D prefilter — entity must be within MAX_RANGE of ray origin.
            double sdx = ex - ox;
            double sdy = ey - oy;
            double sdz = ez - oz;
            double straightDistSq = sdx * sdx + sdy * sdy + sdz * sdz;
            if (straightDistSq > MAX_RANGE * MAX_RANGE) {
                continue;
            }

            // XZ closest-approach: reject if horizontal misses by more than ENTITY_RADIUS.
            // Projection parameter of the entity onto the horizontal ray, with the closest point
            // at origin + t·dir. Negative t means the entity is behind the eye.
            double t = (sdx * dx + sdz * dz) / dxdzDot;
            if (t < 0 || t > MAX_RANGE) {
                continue;
            }
            double closeX = ox + t * dx;
            double closeZ = oz + t * dz;
            double xzDistSq = (closeX - ex) * (closeX - ex) + (closeZ - ez) * (closeZ - ez);
            if (xzDistSq > ENTITY_RADIUS * ENTITY_RADIUS) {
                continue;
            }

            // Y-bound: entity spans [foot, foot + ENTITY_HALF_HEIGHT*2] with a small slack.
            double closeY = oy + t * dy;
            double footY = ey;
            // The vertical extent is 2 × 0.9 = 1.8 above the foot. With 0.1 slack, the ray height
            // must lie in [ey - 0.1, ey + 1.9].
            double headY = ey + ENTITY_HALF_HEIGHT * 2;
            if (closeY < footY - 0.1 || closeY > headY + 0.1) {
                continue;
            }

            // A strict comparison keeps the earliest entry in snapshot order when hits tie.
            if (t < bestDist) {
                bestDist = t;
                bestName = snap.roleNames[i];
            }
        }

        return bestName != null ? new EntityHit(bestName, bestDist) : null;
    }

    /**
     * Format a raw block ID into a human-readable name.
     * <p>
     * Algorithm: strip namespace prefix, split on {@code _}, remove noise words,
     * reverse the order of the remaining descriptor words, append type-suffix
     * words in their original order, capitalize.
     */
    static String formatBlockName(String raw) {
        if (raw == null || raw.isBlank()) return "Unknown Block";

        // Strip namespace prefix
        int colon = raw.lastIndexOf(':');
        String name = colon >= 0 ? raw.substring(colon + 1) : raw;

        // Split on underscores (and also handle hyphens / spaces for safety)
        String[] parts = name.split("[_\\-\\s]+");

        // Partition parts: noise, type-suffix, and descriptor buckets
        List<String> descriptors = new ArrayList<>();
        List<String> typeSuffixes = new ArrayList<>();

        // Example: "ns:Rock_Granite_Cobble_Slab". Rock is dropped, Granite and Cobble are
        // descriptors, and Slab is a suffix. The result is "Cobble Granite Slab".
        for (String part : parts) {
            // A leading separator makes split produce an empty first part, which is skipped.
            if (part.isEmpty()) continue;
            String lower = part.toLowerCase(Locale.ROOT);
            if (STRIP_WORDS.contains(lower)) continue;

            if (TYPE_SUFFIX_WORDS.contains(lower)) {
                typeSuffixes.add(part);
            } else {
                descriptors.add(part);
            }
        }

        // Reverse descriptors (inner-to-outer → base-to-modifier)
        Collections.reverse(descriptors);

        // Build: descriptors (reversed) + type-suffixes (original order)
        StringBuilder sb = new StringBuilder();

        for (String w : descriptors) {
            if (!sb.isEmpty()) sb.append(' ');
            // Empty parts were skipped, so charAt(0) always exists.
            sb.append(Character.toUpperCase(w.charAt(0)));
            if (w.length() > 1) sb.append(w.substring(1).toLowerCase(Locale.ROOT));
        }

        for (String w : typeSuffixes) {
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0)));
            if (w.length() > 1) sb.append(w.substring(1).toLowerCase(Locale.ROOT));
        }

        // If every part was stripped, for example "x:ore_stone", the raw id is returned unchanged,
        // namespace included.
        return sb.isEmpty() ? raw : sb.toString();
    }

    /**
     * Format a raw NPC role name into a human-readable name.
     * Splits on underscores, hyphens and whitespace and capitalizes each word.
     */
    static String formatEntityName(String raw) {
        if (raw == null || raw.isBlank()) return "Unknown Entity";

        // Replace underscores/hyphens with spaces, capitalize each word
        String[] words = raw.split("[_\\-\\s]+");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (w.isEmpty()) continue;
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0)));
            if (w.length() > 1) sb.append(w.substring(1).toLowerCase(Locale.ROOT));
        }
        // A name made only of separators yields no words, so raw is returned as is.
        return sb.isEmpty() ? raw : sb.toString();
    }

}
