package com.Calredor.plugin.render;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.common.CommonAsset;
import com.hypixel.hytale.server.core.asset.common.CommonAssetRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Maps a hostile role name (e.g. {@code "Zombie"}) to the logical path of that mob's face icon,
 * or {@code null} when no such icon exists. The faces are looked up under
 * {@code Icons/ModelsGenerated/<Role>.png}, together with a family of
 * {@code <Role>_<suffix>.png} variants.
 *
 * <p>Resolution strategy:
 * <ol>
 *   <li>Exact {@code Icons/ModelsGenerated/<role>.png}.</li>
 *   <li>On exact miss, take the shortest name from the {@code <role>_…} family.</li>
 *   <li>On still-missing and a {@code <Family>_<Variant>} name (e.g. {@code Wizard_Ember}), retry
 *       with the trailing variant stripped ({@code Wizard}) so variant mobs reuse their base icon.</li>
 * </ol>
 *
 * <p>All results are cached.
 */
public final class EnemyIconResolver {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final String DIR = "Icons/ModelsGenerated/";

    /** Path prefix under which the icon folder was found: {@code ""} or {@code "Common/"}. */
    private static volatile String prefix = null;
    private static volatile boolean probed = false;

    /** Role name → resolved logical path (empty string when absent). */
    private static final ConcurrentMap<String, String> ROLE_TO_NAME = new ConcurrentHashMap<>();

    // ---- compact mob-icon id palette ------------------------------------------------------
    // Each distinct icon path is interned to a small int so callers can carry that instead of
    // the full path string.
    /** id → icon path; index 0 is the "no icon" sentinel (empty string). */
    private static final List<String> ID_TO_NAME = new CopyOnWriteArrayList<>();
    private static final ConcurrentMap<String, Integer> NAME_TO_ID = new ConcurrentHashMap<>();
    static { ID_TO_NAME.add(""); }

    private EnemyIconResolver() {
    }

    /**
     * The compact palette id for {@code roleName}'s icon: {@code 0} when there is no icon for
     * the role, otherwise a stable positive int. Interns the path on first sight.
     */
    public static int idFor(String roleName) {
        String name = resolve(roleName);
        if (name == null) return 0;
        // The new id is the list index of the path just appended; because index 0 is pre-filled, a
        // path never receives id 0. The append and the size read are one step, so two new paths
        // interned at once cannot take the same id.
        return NAME_TO_ID.computeIfAbsent(name, n -> {
            synchronized (ID_TO_NAME) { ID_TO_NAME.add(n); return ID_TO_NAME.size() - 1; }
        });
    }

    /**
     * The icon path for a palette {@code id}, or {@code null} for {@code 0} / out-of-range.
     */
    public static String nameFor(int id) {
        // Id 0 maps to null rather than to the empty sentinel.
        return (id > 0 && id < ID_TO_NAME.size()) ? ID_TO_NAME.get(id) : null;
    }

    /**
     * Cache of loaded icon byte blobs keyed by logical asset name. A miss (asset absent OR a
     * failed load) is cached as a zero-length array so we never re-hit the asset store for it.
     */
    private static final ConcurrentMap<String, byte[]> BLOBS = new ConcurrentHashMap<>();

    /**
     * The raw bytes for a logical asset name, loaded + cached on first request, or {@code null}
     * when the name is null/empty, the asset is missing, or the load fails (bounded to 2 s).
     */
    public static byte[] blobFor(String assetName) {
        if (assetName == null || assetName.isEmpty()) return null;
        byte[] cached = BLOBS.get(assetName);
        // A zero-length cached array is a recorded miss and is returned as null.
        if (cached != null) return cached.length == 0 ? null : cached;
        byte[] bytes = null;
        try {
            CommonAsset asset = CommonAssetRegistry.getByName(assetName);
            // Waits at most 2 seconds; a timeout or any other failure is caught below and cached
            // as a miss, so that name is never loaded again.
            if (asset != null) bytes = asset.getBlob().get(2, TimeUnit.SECONDS);
        } catch (Throwable ignored) {
            // Fall through to a cached miss.
        }
        // Store misses as an empty array (same sentinel resolve() uses) so a missing icon costs
        // only one load attempt.
        BLOBS.put(assetName, bytes == null ? new byte[0] : bytes);
        return bytes;
    }

    /**
     * The logical asset path for {@code roleName}'s icon, or {@code null} when there is no
     * such icon. Cached by the original role name.
     */
    public static String resolve(String roleName) {
        if (roleName == null || roleName.isEmpty()) return null;
        String cached = ROLE_TO_NAME.get(roleName);
        // An empty cached string means an earlier lookup found nothing, and that miss is never
        // retried.
        if (cached != null) return cached.isEmpty() ? null : cached;

        String name = lookup(roleName);
        // Cached under the original role name even after variant stripping, so a later
        // Wizard_Ember call maps straight to the Wizard icon.
        ROLE_TO_NAME.put(roleName, name == null ? "" : name);
        return name;
    }

    private static String lookup(String role) {
        if (!ensureProbed()) return null;
        String candidate = role;
        while (true) {
            // 1. Exact family icon present in the asset index.
            String asset = prefix + DIR + candidate + ".png";
            try {
                if (CommonAssetRegistry.hasCommonAsset(asset)) return asset;
            } catch (Throwable t) {
                // A registry failure ends the lookup with no icon, and resolve caches that as a
                // miss.
                return null;
            }
            // 2. Fall back to the shortest of this family's <candidate>_* variants.
            String variantPrefix = prefix + DIR + candidate + "_";
            String best = null;
            // Example: for Zombie, both Zombie_Burnt and Zombie_Frost_Big match and the shorter
            // one wins; among equal lengths, the first in sorted order is kept.
            for (String n : iconNames) {
                if (n.startsWith(variantPrefix) && (best == null || n.length() < best.length())) best = n;
            }
            if (best != null) return best;
            // 3. No family at this level — strip the trailing variant segment and retry
            //    (<Family>_<Variant> → <Family>). Stop once nothing is left to strip.
            int us = candidate.lastIndexOf('_');
            // A return value of 0 or less also stops on a leading underscore, so the candidate
            // never becomes empty.
            if (us <= 0) return null;
            candidate = candidate.substring(0, us);
        }
    }

    private static volatile List<String> iconNames = List.of();

    /**
     * Probes once for the icon folder, either at the root or under {@code Common/}. Also indexes
     * the available icon names so {@link #lookup} can match variants. Returns whether any icons
     * are available.
     */
    private static synchronized boolean ensureProbed() {
        if (probed) return prefix != null;
        // Marked before probing, so a failed or throwing probe is never repeated; prefix then
        // stays null and every lookup finds no icon.
        probed = true;
        try {
            for (String p : new String[]{"", "Common/"}) {
                // Zombie.png is the marker that locates the icon folder; the root is tried before
                // Common/.
                if (CommonAssetRegistry.hasCommonAsset(p + DIR + "Zombie.png")) {
                    prefix = p;
                    // Built once inside this synchronized probe; lookup reads it through the
                    // volatile field.
                    iconNames = indexIconNames(p + DIR);
                    LOGGER.atInfo()
                            .log("Mob icons available \u00e2\u20ac\u201d enemy faces will use %s%s* (%d icons indexed)",
                                    p, DIR, iconNames.size());
                    return true;
                }
            }
            LOGGER.atInfo()
                    .log("ModelsGenerated icons not found in CommonAssetRegistry \u00e2\u20ac\u201d enemy faces will use the built-in stylised icons.");
            return false;
        } catch (Throwable t) {
            LOGGER.atWarning().withCause(t)
                    .log("Mob icon probe failed \u00e2\u20ac\u201d using stylised faces");
            return false;
        }
    }

    private static List<String> indexIconNames(String dirPrefix) {
        ArrayList<String> out = new ArrayList<>();
        try {
            for (List<CommonAssetRegistry.PackAsset> packAssets : CommonAssetRegistry.getAllAssets()) {
                for (CommonAssetRegistry.PackAsset pa : packAssets) {
                    String name = pa.asset() != null ? pa.asset().getName() : null;
                    if (name != null && name.startsWith(dirPrefix) && name.endsWith(".png")) {
                        out.add(name);
                        break;
                    }
                }
            }
            // Sorting gives the shortest-name choice in lookup the same tie-break on every run.
            Collections.sort(out);
        } catch (Throwable t) {
            LOGGER.atWarning().withCause(t)
                    .log("Could not index mob icon names \u00e2\u20ac\u201d variant matching disabled");
        }
        // Immutable copy; if the scan fails, it holds whatever names were collected before the
        // failure.
        return List.copyOf(out);
    }
}
