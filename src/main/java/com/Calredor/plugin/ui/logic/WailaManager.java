package com.Calredor.plugin.ui.logic;

import com.Calredor.plugin.config.MinimapConfig;
import com.Calredor.plugin.scanner.WailaScanner;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import java.util.function.Consumer;

/**
 * Manages the WAILA (hover info) panel: state tracking, visibility,
 * and conditional UI updates.
 *
 * UI updates are delegated to the injected uiSink callback —
 * this class owns hover-state dedup.
 */
public class WailaManager {
    private final MinimapConfig  config;
    private final WailaScanner scanner = new WailaScanner();

    /** Sink for enqueuing UI update ops. */
    private final Consumer<Consumer<UICommandBuilder>> uiSink;

    private boolean enabled  = false;
    private boolean visible  = false;

    private String lastName     = "";
    private String lastProducer = "";
    private String lastPath     = "";
    private String lastItemId   = "";

    private String activeSuffix = "Medium";

    // ── Constructor ───────────────────────────────────────────────────────────

    public WailaManager(MinimapConfig config,
                        Consumer<Consumer<UICommandBuilder>> uiSink) {
        this.config     = config;
        this.activeSuffix = resolveSuffix(config.getWailaSize());
        this.uiSink       = uiSink;
    }

    // ── Public API ────────────────────────────────────────────────────────────

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled()              { return enabled; }

    public WailaScanner getScanner()        { return scanner; }

    /**
     * Update WAILA from a scan result.
     * Hides the panel when nothing is targeted; uses lightweight UI ops
     * (only changed label text / item icon is sent).
     *
     * The updateFn parameter is a callback that receives the UICommandBuilder
     * after changes were added to it; all ops are deferred via uiSink.accept(...).
     */
    public void applyResult(WailaScanner.WailaTarget target,
                             Consumer<UICommandBuilder> updateFn) {
        if (!enabled) return;

        boolean shouldShow = target.hasTarget();

        // Visibility transition (rare — clear/build path).
        if (shouldShow != visible) {
            if (!shouldShow) {
                // The icon is cleared in its own queued op before the group is hidden.
                uiSink.accept(clear -> { clear.clear(iconSlotId()); updateFn.accept(clear); });
                uiSink.accept(hide -> { setGroupVisibility(hide, false); updateFn.accept(hide); });
                // Clearing these means every field is resent the next time a target appears.
                forgetShown();
            } else {
                uiSink.accept(show -> { setGroupVisibility(show, true); updateFn.accept(show); });
            }
            visible = shouldShow;
        }

        if (!shouldShow) return;

        // The comparisons run when the queued op runs, so the dedup fields change at that moment,
        // not at call time.
        uiSink.accept(b -> {
            boolean changed = false;

            // An empty name is shown as "Unknown".
            String name = target.name().isEmpty() ? "Unknown" : target.name();
            if (!name.equals(lastName)) {
                b.set("#WailaName" + activeSuffix + ".Text", name);
                lastName = name;
                changed = true;
            }

            String producer = extractProducer(target.namespacedId());
            if (!producer.equals(lastProducer)) {
                b.set("#WailaProducer" + activeSuffix + ".Text", producer);
                lastProducer = producer;
                changed = true;
            }

            String path = target.namespacedId();
            if (!path.equals(lastPath)) {
                b.set("#WailaPath" + activeSuffix + ".Text", path);
                lastPath = path;
                changed = true;
            }

            // Item icon — clear + appendInline is a rebuild op (destroys + recreates
            // the icon element). Only fires when item actually changed — on steady
            // hover over the same item this block is skipped entirely.
            if (!target.namespacedId().isEmpty() && !target.namespacedId().equals(lastItemId)) {
                b.clear(iconSlotId());
                String iconDsl = String.format(
                        "ItemIcon #WailaIcon { Anchor: (Full: 0); ItemId: \"%s\"; Visible: true; }",
                        target.namespacedId());
                b.appendInline(iconSlotId(), iconDsl);
                lastItemId = target.namespacedId();
                changed     = true;
            } else if (target.namespacedId().isEmpty() && !"".equals(lastItemId)) {
                // A target without an id (a creature) has no icon, so the slot is cleared unless known empty.
                b.clear(iconSlotId());
                lastItemId = "";
                changed    = true;
            }

            // updateFn runs only if at least one label or the icon changed.
            if (changed) updateFn.accept(b);
        });
    }

    /** Hide WAILA and clear cached state. */
    public void clearDisplay() {
        uiSink.accept(clear -> {
            clear.clear(iconSlotId());
            setGroupVisibility(clear, false);
            // Here the state is reset inside the queued op, so it changes only when the op runs.
            visible     = false;
            forgetShown();
        });
    }

    /** Refresh WAILA config (size, visibility toggles). */
    public void refreshConfig(MinimapConfig wc) {
        // The suffix is switched before the op is queued. setGroupVisibility then hides the groups
        // for the other sizes.
        activeSuffix = resolveSuffix(wc.getWailaSize());
        // Forget what was shown, so the next result fills the labels of the size now active.
        forgetShown();
        uiSink.accept(b -> {
            b.set("#WailaIconGroup" + activeSuffix + ".Visible", wc.getShowIcon());
            b.set("#WailaProducer"  + activeSuffix + ".Visible", wc.getShowProducer());
            b.set("#WailaPath"      + activeSuffix + ".Visible", wc.getShowPath());
            // Every size panel gets the configured background opacity, in the form the preview uses.
            for (String size : new String[] {"Small", "Medium", "Large"})
                b.set("#Waila" + size + ".Background", "#000000(" + wc.getOpacity() / 100.0 + ")");
            // The group is shown only while WAILA is both enabled and currently visible.
            setGroupVisibility(b, enabled && visible);
        });
    }

    /**
     * Set the WAILA size groups' visibility: only the group matching the
     * active size suffix can be shown.
     */
    public void setGroupVisibility(UICommandBuilder b, boolean v) {
        // All three groups are written each time, so only the group matching the active suffix can
        // stay visible.
        b.set("#WailaSmall.Visible",  v && "Small".equals(activeSuffix));
        b.set("#WailaMedium.Visible", v && "Medium".equals(activeSuffix));
        b.set("#WailaLarge.Visible",  v && "Large".equals(activeSuffix));
    }

    /** Reset internal caches. */
    public void reset() {
        // Only the dedup state is reset. No UI op is queued and enabled is left unchanged.
        visible     = false;
        forgetShown();
    }

    /**
     * Forgets the fields last sent, so the next result sends all of them again. Null matches no
     * value, so empty lines and an empty icon slot are sent too.
     */
    private void forgetShown() {
        lastItemId   = null;
        lastPath     = null;
        lastProducer = null;
        lastName     = null;
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private String iconSlotId() { return "#WailaIconSlot" + activeSuffix; }

    private static String extractProducer(String id) {
        if (id == null || id.isBlank()) return "";
        int colon = id.indexOf(':');
        // A missing colon, or one at index 0, yields no producer.
        if (colon <= 0) return "";
        String ns = id.substring(0, colon);
        // Example: "myMod:rock" gives "Mymod".
        return Character.toUpperCase(ns.charAt(0)) + ns.substring(1).toLowerCase();
    }

    private static String resolveSuffix(String size) {
        if (size == null) return "Medium";
        // Matching trims and ignores case, so " large " gives "Large". Null or any unknown value
        // falls back to "Medium".
        return switch (size.trim().toUpperCase()) {
            case "SMALL" -> "Small";
            case "LARGE" -> "Large";
            default      -> "Medium";
        };
    }
}
