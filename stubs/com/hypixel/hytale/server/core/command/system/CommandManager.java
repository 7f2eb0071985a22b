// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/** The server's command table: runs a line a player typed on that player's world thread. */
public final class CommandManager {
    private static final Map<String, AbstractCommand> COMMANDS = new ConcurrentHashMap<>();

    private CommandManager() {}

    static void register(AbstractCommand command) { COMMANDS.put(command.getName().toLowerCase(), command); }

    static void unregister(AbstractCommand command) { COMMANDS.remove(command.getName().toLowerCase(), command); }

    public static CompletableFuture<Void> dispatch(PlayerRef sender, String line) {
        List<String> words = Arrays.asList(line.trim().replaceFirst("^/", "").split("\\s+"));
        AbstractCommand command = COMMANDS.get(words.get(0).toLowerCase());
        String path = "/" + words.get(0);
        int i = 1;
        while (command instanceof AbstractCommandCollection collection && i < words.size()) {
            AbstractCommand sub = collection.getSubCommands().get(words.get(i).toLowerCase());
            if (sub == null) break;
            path += " " + sub.getName();
            command = sub;
            i++;
        }
        if (command == null) {
            sender.sendMessage(Message.raw("Unknown command: " + path));
            return CompletableFuture.completedFuture(null);
        }
        if (command instanceof AbstractCommandCollection collection) {
            sender.sendMessage(Message.raw("Usage: " + path + " <" + String.join("|", collection.getSubCommands().keySet()) + ">"));
            return CompletableFuture.completedFuture(null);
        }
        AbstractPlayerCommand playerCommand = (AbstractPlayerCommand) command;
        List<DefaultArg<?>> args = playerCommand.getArguments();
        List<String> given = words.subList(i, words.size());
        if (given.size() > args.size()) {
            StringBuilder usage = new StringBuilder("Usage: " + path);
            args.forEach(a -> usage.append(" [").append(a.getName()).append("]"));
            sender.sendMessage(Message.raw(usage.toString()));
            return CompletableFuture.completedFuture(null);
        }
        Map<DefaultArg<?>, Object> values = new HashMap<>();
        for (int a = 0; a < given.size(); a++) values.put(args.get(a), args.get(a).parse(given.get(a)));
        World world = Universe.get().getWorld(sender.getWorldUuid());
        CompletableFuture<Void> done = new CompletableFuture<>();
        world.execute(() -> {
            try {
                Ref<EntityStore> ref = sender.getReference();
                Store<EntityStore> store = ref.getStore();
                playerCommand.run(new CommandContext(values), store, ref, sender, world);
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done;
    }
}
