/*
 * Fans incoming minimap data out to two scanners, enemies from parallel coordinate and role arrays
 * and waypoints from raw rows, and exposes their results; reset clears both so stale markers do
 * not survive.
 */
package com.Calredor.plugin.scanner;

import com.Calredor.plugin.scanner.minimap.WaypointDisplay;

import java.util.List;

public final class MinimapScanner {

    private final EnemyScanner enemies = new EnemyScanner();
    private final WaypointScanner waypoints = new WaypointScanner();

    public void processEnemiesFromSharedData(double[] x, double[] z, String[] roles, int count) {
        enemies.processFromSharedData(x, z, roles, count);
    }

    public void processWaypointsFromRaw(List<Object[]> raw) {
        waypoints.processFromRaw(raw);
    }

    /**
     * Clears both scanners together so enemy and waypoint results never come from different
     * sessions.
     */
    public void reset() {
        enemies.clear();
        waypoints.clear();
    }

    public List<float[]> getEnemyPositions() {
        return enemies.getPositions();
    }

    public List<WaypointDisplay> getWaypoints() {
        return waypoints.getWaypoints();
    }
}
