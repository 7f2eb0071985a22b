// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.component;

/** The component holder of one entity. */
public final class Holder<ECS> {
    private final Ref<ECS> ref;

    public Holder(Ref<ECS> ref) { this.ref = ref; }

    public <T> T getComponent(ComponentType<ECS, T> type) {
        return ref.isValid() ? ref.getStore().getComponent(ref, type) : null;
    }
}
