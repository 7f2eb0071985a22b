// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

/** A command run by a player, on that player's world thread. */
public abstract class AbstractPlayerCommand extends AbstractCommand {
    private final List<DefaultArg<?>> arguments = new ArrayList<>();

    protected AbstractPlayerCommand(String name, String description) { super(name, description); }

    protected <D> DefaultArg<D> withDefaultArg(String name, String description, ArgumentType<D> type,
                                              D defaultValue, String defaultDescription) {
        DefaultArg<D> arg = new DefaultArg<>(name, description, type, defaultValue);
        arguments.add(arg);
        return arg;
    }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);

    public List<DefaultArg<?>> getArguments() { return arguments; }

    /**
     * In this stub, run calls execute directly on the calling thread, whereas the real server runs
     * a player command on that player's world thread.
     */
    public void run(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef playerRef, World world) {
        execute(context, store, ref, playerRef, world);
    }
}
