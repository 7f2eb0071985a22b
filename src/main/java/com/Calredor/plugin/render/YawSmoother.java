/*
 * Turns a stream of target headings into a display heading that turns smoothly along the shorter
 * way around. Each update normalizes the target, seeds the state on the first call, snaps on large
 * gaps and otherwise moves a capped fraction of the gap. current and primed are the only state;
 * normalize and shortestAngleDiff are static helpers.
 */
package com.Calredor.plugin.render;

/**
 * Rotating-arrow yaw smoothing: shortest-arc angle math, a snap threshold for large jumps,
 * a per-call step clamp and a low-pass factor.
 */
public final class YawSmoother {

    /** Heading jumps farther than this (radians, ~100°) snap instantly. */
    private static final float SNAP_THRESHOLD_RAD = 1.75f;

    /** Max angular change emitted per smoothing call (radians). */
    private static final float MAX_STEP_RAD = 0.4f;

    /** Fraction of the remaining gap closed per smoothing call (low-pass). */
    private static final float SMOOTHING_FACTOR = 0.35f;

    private static final float TWO_PI = (float) (Math.PI * 2.0);
    private static final float PI = (float) Math.PI;

    /** Current smoothed display yaw (radians). */
    private float current;
    /** False until the first {@link #update} call seeds {@link #current} with the target. */
    private boolean primed;

    /**
     * Reset the smoother to the unprimed state. The next {@link #update} call seeds {@link #current}
     * directly from the target.
     */
    public void reset() {
        this.primed = false;
    }

    /**
     * Advance the display yaw one smoothing step toward {@code targetRadians} and return the new yaw.
     *
     * <p>Uses shortest-arc angle math so 350° → 10° rotates +20°, not -340°. On the first call after
     * construction or {@link #reset()}, seeds the current angle directly from the target. Gaps of at
     * least {@link #SNAP_THRESHOLD_RAD} snap instantly; smaller gaps are low-passed and capped at
     * {@link #MAX_STEP_RAD} per call.
     */
    public float update(float targetRadians) {
        float target = normalize(targetRadians);
        if (!primed) {
            primed = true;
            // Seeding avoids an animated first turn from the default 0 to the first heading.
            current = target;
            return current;
        }
        float delta = shortestAngleDiff(current, target);
        if (Math.abs(delta) >= SNAP_THRESHOLD_RAD) {
            current = target;
            return current;
        }
        // E.g. current 0 and target 1.0 step 0.35; target 1.5 gives 0.525, cut to 0.4. The cap
        // acts only for gaps over about 1.14 rad.
        float step = delta * SMOOTHING_FACTOR;
        // Cap the per-call rotation.
        if (step >  MAX_STEP_RAD) step =  MAX_STEP_RAD;
        if (step < -MAX_STEP_RAD) step = -MAX_STEP_RAD;
        current = normalize(current + step);
        return current;
    }

    /**
     * The signed shortest angular difference from {@code from} to {@code to} in radians.
     * Handles the wraparound so 350° → 10° gives +20°, never -340°.
     */
    public static float shortestAngleDiff(float from, float to) {
        // E.g. from 3.0 to -3.0 gives -6.0, folded to about 0.283: a short positive turn across
        // the ±π seam.
        float d = normalize(to - from);
        if (d > PI)  d -= TWO_PI;
        if (d < -PI) d += TWO_PI;
        return d;
    }

    /** Normalize an angle in radians to the [-PI, PI) range. */
    public static float normalize(float r) {
        // Java's % keeps the dividend's sign, leaving n in (-2π, 2π); the shifts fold it into [-π,
        // π), e.g. 4.0 becomes -2.283.
        float n = r % TWO_PI;
        if (n >=  PI) n -= TWO_PI;
        if (n <  -PI) n += TWO_PI;
        return n;
    }
}
