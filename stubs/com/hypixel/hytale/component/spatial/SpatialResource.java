// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.component.spatial;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.joml.Vector3d;

/** Spatial index of a store's entities; this stand-in reads their current positions on each query. */
public final class SpatialResource<T, ECS> {
    private static final ThreadLocal<List<Object>> REFERENCE_LIST = ThreadLocal.withInitial(ArrayList::new);

    private final SpatialStructure<T> structure;

    public SpatialResource(Supplier<Map<T, Vector3d>> positions) {
        this.structure = new SpatialStructure<>(positions);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> getThreadLocalReferenceList() {
        return (List<T>) REFERENCE_LIST.get();
    }

    public SpatialStructure<T> getSpatialStructure() { return structure; }

    public static final class SpatialStructure<T> {
        private final Supplier<Map<T, Vector3d>> positions;

        SpatialStructure(Supplier<Map<T, Vector3d>> positions) { this.positions = positions; }

        /** Adds each entry within radius of centre on X/Z and within height/2 of it on Y. */
        public void collectCylinder(Vector3d centre, double radius, double height, List<T> out) {
            positions.get().forEach((t, p) -> {
                double dx = p.x - centre.x, dz = p.z - centre.z;
                if (dx * dx + dz * dz <= radius * radius && Math.abs(p.y - centre.y) <= height / 2) out.add(t);
            });
        }
    }
}
