package com.Calredor.plugin.external;

import com.Calredor.plugin.MinimapPlugin;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Shared MultipleHUD integration for all HUD handlers.
 *
 * Uses reflection — no compile-time dependency on MultipleHUD.
 * The setCustomHud and remove methods are found by name; the working setCustomHud
 * signature is cached after the first successful call.
 * hud.show() is never called when MultipleHUD is active.
 */
public class MultipleHudHelper {
    /**
     * With MAX_RETRIES this gives about 3 s (10 × 300 ms) of retrying after the first attempt
     * before giving up.
     */
    private static final long RETRY_MS = 300;
    private static final int MAX_RETRIES = 10;
    private static final String HUD_ID = "calredor_minimap";
    private static final String PLAYER_CLASS = "com.hypixel.hytale.server.core.entity.entities.Player";

    private final HytaleLogger logger;
    /**
     * True only when MultipleHUD loaded and a setCustomHud method was found. Set to false once
     * every signature has failed.
     */
    private boolean available;
    private Object instance;
    private Method setMethod;
    private Method removeMethod;
    // Parameter types of the last successful setCustomHud call; null until one succeeds
    // or after the cached call fails.
    private Class<?>[] cachedSetParamTypes = null;

    public MultipleHudHelper(HytaleLogger logger) {
        this.logger = logger;
        detect();
    }

    private void detect() {
        try {
            // Looked up by name so there is no compile-time dependency. ClassNotFoundException is
            // the ordinary "not installed" case.
            Class<?> cls = Class.forName("com.buuz135.mhud.MultipleHUD");
            instance = cls.getMethod("getInstance").invoke(null);
            // A null singleton leaves available false, so shows fall back to hud.show().
            if (instance == null) return;
            // getDeclaredMethods has no defined order, so with several matches, which one is
            // cached first is not fixed.
            for (Method m : cls.getDeclaredMethods()) {
                String n = m.getName().toLowerCase();
                m.setAccessible(true);
                if (setMethod == null && n.contains("setcustomhud")) {
                    setMethod = m;
                }
                if (removeMethod == null && matchesRemove(n)) {
                    removeMethod = m;
                }
            }
            available = setMethod != null;
        } catch (ClassNotFoundException e) {
            logger.atInfo().log("MultipleHUD not found (normal if not installed).");
        } catch (Exception e) {
            logger.atSevere().withCause(e).log("Error during MultipleHUD detection");
        }
    }

    private boolean matchesRemove(String n) {
        // A name needs one verb fragment and one target fragment, e.g. "removecustomhud" or
        // "hidehud".
        return (n.contains("remove") || n.contains("unregister") || n.contains("delete") || n.contains("hide"))
            && (n.contains("hud") || n.contains("custom") || n.contains("playerref"));
    }

    /**
     * Unwraps a PlayerRef to a Player component using multiple strategies:
     * the holder's component, the ref's own component, the entity reference,
     * and finally a lookup in the player's world.
     */
    private Object unwrapPlayer(PlayerRef ref) {
        // Strategies run in order and the first non-null result wins.
        if (ref == null) return null;
        Object p;
        if ((p = viaHolder(ref))     != null) return p;
        if ((p = viaComponent(ref))  != null) return p;
        if ((p = viaReference(ref))  != null) return p;
        return viaWorld(ref);
    }

    private Object viaHolder(PlayerRef ref) {
        try {
            Object holder = ref.getHolder();
            if (holder == null) return null;
            Object ct = Class.forName(PLAYER_CLASS).getMethod("getComponentType").invoke(null);
            if (ct == null) return null;
            // Unlike the other strategies, this result is not checked with isPlayer.
            return holder.getClass()
                .getMethod("getComponent", Class.forName("com.hypixel.hytale.component.ComponentType"))
                .invoke(holder, ct);
        } catch (Throwable t) { return null; }
    }

    private Object viaComponent(PlayerRef ref) {
        try {
            Object ct = Class.forName(PLAYER_CLASS).getMethod("getComponentType").invoke(null);
            if (ct == null) return null;
            Object p = ref.getClass()
                .getMethod("getComponent", Class.forName("com.hypixel.hytale.component.ComponentType"))
                .invoke(ref, ct);
            return isPlayer(p) ? p : null;
        } catch (Throwable t) { return null; }
    }

    private Object viaReference(PlayerRef ref) {
        try {
            Object r = ref.getReference();
            if (r == null) return null;
            Object p = r.getClass().getMethod("get").invoke(r);
            return isPlayer(p) ? p : null;
        } catch (Throwable t) { return null; }
    }

    private Object viaWorld(PlayerRef ref) {
        try {
            UUID worldUuid = ref.getWorldUuid();
            if (worldUuid == null) return null;
            Universe u = Universe.get();
            if (u == null) return null;
            // Skip the lookup while the universe is not ready yet.
            try {
                CompletableFuture<?> rf = u.getUniverseReady();
                // The world lookup runs only once the ready future has completed normally.
                if (rf == null || !rf.isDone() || rf.isCompletedExceptionally()) return null;
            } catch (Throwable ignored) {
                // Fall through to the world lookup.
            }
            World world = u.getWorld(worldUuid);
            if (world == null) return null;
            return world.getClass().getMethod("getPlayer", UUID.class)
                .invoke(world, ref.getUuid());
        } catch (Throwable t) { return null; }
    }

    private boolean isPlayer(Object o) {
        // Exact class-name match, so subclasses of Player are rejected.
        return o != null && o.getClass().getName().equals(PLAYER_CLASS);
    }

    /**
     * Shows a HUD, registering with MultipleHUD if available; otherwise calls hud.show().
     *
     * First call: scans MultipleHUD's methods and caches the matching signature.
     * Subsequent calls: invoke the cached method directly.
     */
    public void showHudWithRetries(PlayerRef ref, CustomUIHud hud, MinimapPlugin plugin) {
        showHudWithRetries(ref, hud, plugin, 0);
    }

    private void showHudWithRetries(PlayerRef ref, CustomUIHud hud, MinimapPlugin plugin, int attempt) {
        // Without MultipleHUD the HUD is shown directly, with no retry or player resolution.
        if (!available || instance == null) {
            hud.show();
            return;
        }
        Object player = unwrapPlayer(ref);
        // Attempt counts from 0, so resolution is tried at most 11 times. Retries run on the
        // server's scheduled executor.
        if (player == null) {
            // Retry if the player is not yet resolvable (e.g. early during join).
            // On exhaustion hud.show() is not called, so other HUDs managed by
            // MultipleHUD are left untouched.
            if (attempt < MAX_RETRIES) {
                HytaleServer.SCHEDULED_EXECUTOR.schedule(
                    () -> showHudWithRetries(ref, hud, plugin, attempt + 1),
                    RETRY_MS, TimeUnit.MILLISECONDS);
            } else {
                logger.atWarning().log(
                    "Could not resolve player after %d retries for %s \u00e2\u20ac\u201d skipping HUD registration " +
                    "(MultipleHUD active; hud.show() suppressed to protect other HUDs).",
                    MAX_RETRIES, ref.getUuid());
            }
            return;
        }
        // Fast path: signature already cached from a prior successful call — invoke inline.
        Object[] cachedArgs = setMethod != null && cachedSetParamTypes != null
            ? buildArgs(cachedSetParamTypes, player, ref, hud) : null;
        if (cachedArgs != null) {
            try {
                // Static methods are invoked with a null target.
                Object target = Modifier.isStatic(setMethod.getModifiers()) ? null : instance;
                setMethod.invoke(target, cachedArgs);
                logger.atInfo().log("Registered with MultipleHUD for %s (cached)", ref.getUuid());
                return;
            } catch (InvocationTargetException e) {
                logger.atWarning().withCause(e.getCause() != null ? e.getCause() : e)
                    .log("Cached setCustomHud threw for %s \u00e2\u20ac\u201d re-scanning methods", ref.getUuid());
                // Clearing the cache sends this same call into the scan below.
                cachedSetParamTypes = null; // fall through to the method scan
            } catch (Throwable ignored) {
                cachedSetParamTypes = null;
            }
        }
        // Slow path: scan MultipleHUD methods and cache the matching signature.
        // Try both Player component and PlayerRef as the player argument.
        Object[] playerCandidates = {player, ref};
        // Uses the runtime class of the singleton and sees only methods declared on that class.
        for (Method m : instance.getClass().getDeclaredMethods()) {
            // Exact name match ignoring case, stricter than the contains check in detect().
            if (!m.getName().equalsIgnoreCase("setcustomhud")) continue;
            m.setAccessible(true);
            for (Object playerArg : playerCandidates) {
                Object[] args = buildArgs(m.getParameterTypes(), playerArg, ref, hud);
                if (args == null) continue;
                try {
                    Object target = Modifier.isStatic(m.getModifiers()) ? null : instance;
                    m.invoke(target, args);
                    logger.atInfo().log(
                        "Registered with MultipleHUD for %s via %s (method resolved and cached)",
                        ref.getUuid(), playerArg.getClass().getSimpleName());
                    setMethod = m;
                    cachedSetParamTypes = m.getParameterTypes();
                    return;
                } catch (InvocationTargetException e) {
                    logger.atWarning().withCause(e.getCause() != null ? e.getCause() : e)
                        .log("setCustomHud threw for %s (playerArg=%s)",
                            ref.getUuid(), playerArg.getClass().getSimpleName());
                    // The method itself threw, so the arguments bound. Trying the other player
                    // argument on the same method is skipped.
                    break; // try next method variant, not next player type
                } catch (Throwable e) { /* try the next player argument */ }
            }
        }
        // No signature worked — disable the MultipleHUD integration.
        logger.atWarning().log(
            "MultipleHUD setCustomHud failed for all signatures for %s \u00e2\u20ac\u201d disabling MultipleHUD integration. " +
            "Minimap hidden to protect other HUDs.",
            ref.getUuid());
        // This call shows nothing. Later calls see available as false and take the hud.show()
        // path.
        available = false;
    }

    /** Removes a HUD from MultipleHUD if it was registered there. */
    public void removeHud(PlayerRef ref) {
        // Also a no-op after registration failures have disabled the integration.
        if (!available || removeMethod == null) return;
        Object player = unwrapPlayer(ref);
        // Unlike show, no retry is scheduled: an unresolved player means nothing is removed.
        if (player == null) return;
        // Build arguments from the remove method's parameter types.
        Object[] args = buildArgs(removeMethod.getParameterTypes(), player, ref, null);
        if (args == null) {
            logger.atFine().log("MultipleHUD remove method signature unresolvable for %s \u00e2\u20ac\u201d skipping", ref.getUuid());
            return;
        }
        try {
            Object target = Modifier.isStatic(removeMethod.getModifiers()) ? null : instance;
            removeMethod.invoke(target, args);
            logger.atInfo().log("Unregistered from MultipleHUD for %s", ref.getUuid());
        } catch (Exception e) {
            logger.atWarning().withCause(e).log("Error removing HUD for %s", ref.getUuid());
        }
    }

    /**
     * Returns null when any parameter is primitive or cannot be filled. Checks run in order: HUD,
     * PlayerRef, player object, String, then any type whose simple name contains "player". For
     * example, (Player, String, CustomUIHud) gives {player, "calredor_minimap", hud}.
     */
    private Object[] buildArgs(Class<?>[] types, Object player, PlayerRef ref, CustomUIHud hud) {
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (t.isPrimitive()) return null;
            // A parameter typed Object takes the hud when one is given, because this branch runs
            // first.
            if (hud != null && t.isAssignableFrom(hud.getClass()))        args[i] = hud;
            else if (t.isAssignableFrom(PlayerRef.class))                  args[i] = ref;
            else if (player != null && t.isAssignableFrom(player.getClass())) args[i] = player;
            else if (t == String.class)                                    args[i] = HUD_ID;
            else if (t.getSimpleName().toLowerCase().contains("player"))  args[i] = player != null ? player : ref;
            if (args[i] == null) return null;
        }
        return args;
    }
}
