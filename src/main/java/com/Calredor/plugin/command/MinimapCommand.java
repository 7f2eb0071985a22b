/*
 * Builds the /minimap command tree, where every subcommand holds the same MinimapPlugin, reads or
 * changes state kept on it, then answers the invoking player with a raw chat message. Toggle and
 * the waila on/off pair check the current per-player state before acting. Diagnostics cycles a
 * global logging mode between off, all players and one named player. Settings opens a custom page.
 * The waila branch is added only while the collection is constructed, so later changes to the
 * global Target Info setting do not add or remove it.
 */
package com.Calredor.plugin.command;

import com.Calredor.plugin.MinimapPlugin;
import com.Calredor.plugin.ui.pages.MinimapSettingsPage;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Command collection for the minimap.
 *
 * <pre>
 * /minimap toggle       - Toggle minimap on/off
 * /minimap settings     - Open the minimap settings page
 * </pre>
 */
public class MinimapCommand extends AbstractCommandCollection {

    /**
     * All subcommands share the one plugin instance passed here, so state they change is seen by
     * every other subcommand and by the settings page.
     */
    public MinimapCommand(MinimapPlugin plugin) {
        super("minimap", "Minimap and Target Info controls");
        addSubCommand(new ToggleSubCommand(plugin));
        addSubCommand(new SettingsSubCommand(plugin));
        addSubCommand(new DiagnosticsSubCommand(plugin));
        // The waila subcommand is only registered when Target Info is enabled server-wide.
        if (plugin.isWailaGloballyEnabled()) {
            addSubCommand(new WailaSubCommand(plugin));
        }
    }

    /**
     * <pre>
     * /minimap diagnostics [player]  - Toggle perf logging for all players or one player (server console)
     * </pre>
     */
    static final class DiagnosticsSubCommand extends AbstractPlayerCommand {
        private final MinimapPlugin plugin;
        /**
         * Resolved per invocation through the context; holds the raw typed name, not a resolved
         * player.
         */
        private final DefaultArg<String> targetArg;

        DiagnosticsSubCommand(MinimapPlugin plugin) {
            super("diagnostics", "Toggle minimap performance diagnostics logging (server console)");
            this.plugin = plugin;
            // Optional: the default value is the empty string, which is treated as "all players".
            this.targetArg = withDefaultArg("player", "Only log this player's diagnostics (omit for all players)",
                ArgTypes.STRING, "", "all players");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // When the argument is omitted this yields the empty default, and the blank check
            // below also treats a whitespace-only name as "all players".
            String name = context.get(targetArg);
            if (name == null || name.isBlank()) {
                // All-players mode is recognised as enabled with a null target, and only that
                // state is turned off by a bare run. When logging is off or aimed at one player, a
                // bare run switches to all players instead, so after targeting one player a second
                // bare run is needed to disable it.
                if (plugin.isDiagnosticsEnabled() && plugin.getDiagnosticsTarget() == null) {
                    plugin.setDiagnosticsOff();
                    playerRef.sendMessage(Message.raw("Minimap diagnostics logging disabled."));
                } else {
                    plugin.setDiagnosticsAll();
                    playerRef.sendMessage(Message.raw("Minimap diagnostics logging enabled for all players."));
                }
                return;
            }

            // Only online players are found, and the name must match fully apart from letter case,
            // so partial names report no player.
            PlayerRef target = Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE);
            if (target == null) {
                playerRef.sendMessage(Message.raw("No online player named '" + name + "'."));
                return;
            }
            // The stored target is compared by UUID, so typing the name in any case still matches
            // the player already being logged.
            UUID uuid = target.getUuid();
            // Re-running on the same target turns it off; a different target retargets the logger.
            if (plugin.isDiagnosticsEnabled() && uuid.equals(plugin.getDiagnosticsTarget())) {
                plugin.setDiagnosticsOff();
                playerRef.sendMessage(Message.raw("Minimap diagnostics logging disabled."));
            } else {
                // Passes the username from the found PlayerRef rather than the typed text, so the
                // stored and echoed name uses the player's own casing.
                plugin.setDiagnosticsForPlayer(uuid, target.getUsername());
                playerRef.sendMessage(Message.raw("Minimap diagnostics logging enabled for "
                    + target.getUsername() + "."));
            }
        }
    }

    /**
     * <pre>
     * /minimap toggle    - Toggle minimap on/off
     * </pre>
     */
    static final class ToggleSubCommand extends AbstractPlayerCommand {
        private final MinimapPlugin plugin;

        ToggleSubCommand(MinimapPlugin plugin) {
            super("toggle", "Toggle your minimap on or off");
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // Each run flips the current per-player state, and the reply names the state after the
            // change.
            if (plugin.isMinimapEnabled(playerRef)) {
                plugin.disableMinimap(playerRef);
                playerRef.sendMessage(Message.raw("Minimap disabled."));
            } else {
                plugin.enableMinimap(playerRef);
                playerRef.sendMessage(Message.raw("Minimap enabled."));
            }
        }
    }

    /**
     * <pre>
     * /minimap settings  - Open the minimap + Target Info settings page
     * </pre>
     */
    static final class SettingsSubCommand extends AbstractPlayerCommand {
        private final MinimapPlugin plugin;

        SettingsSubCommand(MinimapPlugin plugin) {
            super("settings", "Open the minimap and Target Info settings");
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // Without a Player component on the entity nothing opens and no message is sent, so
            // the command fails silently.
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player != null) {
                // A new page object is built on every run, bound to this player and the shared
                // plugin.
                player.getPageManager().openCustomPage(ref, store,
                    new MinimapSettingsPage(playerRef, plugin));
            }
        }
    }

    /**
     * <pre>
     * /minimap waila on   - Enable the Target Info overlay
     * /minimap waila off  - Disable the Target Info overlay
     * </pre>
     */
    static final class WailaSubCommand extends AbstractCommandCollection {

        /**
         * Groups the on and off commands under waila; both hold the same plugin reference as their
         * parent.
         */
        WailaSubCommand(MinimapPlugin plugin) {
            super("waila", "Toggle the Target Info overlay (what you are looking at)");
            addSubCommand(new WailaOn(plugin));
            addSubCommand(new WailaOff(plugin));
        }

        /** /minimap waila on */
        static final class WailaOn extends AbstractPlayerCommand {
            private final MinimapPlugin plugin;

            WailaOn(MinimapPlugin plugin) {
                super("on", "Enable the Target Info overlay");
                this.plugin = plugin;
            }

            @Override
            protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                                   @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                                   @Nonnull World world) {
                // The server-wide toggle rule is checked before the player's state, so when
                // toggling is not allowed the command refuses even if the requested state already
                // holds.
                if (!plugin.isWailaPlayerToggleAllowed()) {
                    playerRef.sendMessage(Message.raw("Target Info is managed by the server and cannot be toggled."));
                    return;
                }
                // Enabling twice only reports the current state; enableWaila runs only when the
                // overlay is off.
                if (plugin.isWailaEnabled(playerRef)) {
                    playerRef.sendMessage(Message.raw("Target Info is already enabled."));
                } else {
                    plugin.enableWaila(playerRef);
                    playerRef.sendMessage(Message.raw("Target Info enabled \u2014 look at a block or entity to see info."));
                }
            }
        }

        /** /minimap waila off */
        static final class WailaOff extends AbstractPlayerCommand {
            private final MinimapPlugin plugin;

            WailaOff(MinimapPlugin plugin) {
                super("off", "Disable the Target Info overlay");
                this.plugin = plugin;
            }

            @Override
            protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                                   @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                                   @Nonnull World world) {
                // Same guard as the on command, so a server-managed overlay can be neither enabled
                // nor disabled here.
                if (!plugin.isWailaPlayerToggleAllowed()) {
                    playerRef.sendMessage(Message.raw("Target Info is managed by the server and cannot be toggled."));
                    return;
                }
                // Mirrors the on command: disableWaila runs only when the overlay is currently on,
                // otherwise the player is told it is already disabled.
                if (!plugin.isWailaEnabled(playerRef)) {
                    playerRef.sendMessage(Message.raw("Target Info is already disabled."));
                } else {
                    plugin.disableWaila(playerRef);
                    playerRef.sendMessage(Message.raw("Target Info disabled."));
                }
            }
        }
    }
}
