// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;
import org.joml.Vector3i;

public final class TargetUtil {
    private static final double EYE_HEIGHT = 1.6;
    private static final double STEP = 0.05;

    private TargetUtil() {}

    /** The first non-empty block along the player's look ray within maxDistance, or null. */
    @SuppressWarnings("deprecation")
    public static Vector3i getTargetBlock(Ref<EntityStore> ref, double maxDistance, Store<EntityStore> store) {
        PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
        if (player == null) return null;
        World world = Universe.get().getWorld(player.getWorldUuid());
        Transform t = player.getTransform();
        Vector3d dir = t.getDirection();
        Vector3d eye = new Vector3d(t.getPosition()).add(0, EYE_HEIGHT, 0);
        for (double d = 0; d <= maxDistance; d += STEP) {
            int x = (int) Math.floor(eye.x + dir.x * d);
            int y = (int) Math.floor(eye.y + dir.y * d);
            int z = (int) Math.floor(eye.z + dir.z * d);
            if (world.getChunkStore().getBlock(x, y, z) != 0) return new Vector3i(x, y, z);
        }
        return null;
    }
}
