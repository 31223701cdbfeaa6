/*
 * Registers Brigadier commands for relocating a grave in two steps and hands each step to
 * GraveAdminRelocationService. The command "graveadmin relocate <graveId>" looks the grave up in
 * GraveSavedData and asks the service to create a confirmation. The later "graveadminrelocate
 * confirm|cancel <confirmationId>" then finishes or drops that confirmation by its identifier.
 * Every handler first needs a player source and a parseable UUID, and returns 0 after a message
 * when either is missing. Otherwise it maps the service's boolean result to 1 or 0.
 */
package de.elvebex.kronentrollsgraves.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import de.elvebex.kronentrollsgraves.admin.GraveAdminRelocationService;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.language.GraveLanguage;
import de.elvebex.kronentrollsgraves.language.PlayerLanguageService;
import de.elvebex.kronentrollsgraves.permission.GravePermissions;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public final class GraveAdminRelocateCommands {
    private GraveAdminRelocateCommands() {
    }

    /**
     * Only adds a listener to Fabric's command registration event, so nothing is registered at
     * call time; the commands appear each time that event fires.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // Brigadier merges children of root nodes that share a name, so the "graveadmin"
            // literal can also be registered by the other command classes without replacing their
            // subcommands.
            dispatcher.register(Commands.literal("graveadmin")
                    .then(Commands.literal("relocate")
                            .requires(GravePermissions.requireRelocate())
                            .then(Commands.argument("graveId", StringArgumentType.word())
                                    .executes(GraveAdminRelocateCommands::prepareRelocation))));

            // Confirm and cancel sit under their own root with no requires predicate; the handlers
            // pass the calling player to the service together with the confirmation identifier.
            dispatcher.register(Commands.literal("graveadminrelocate")
                    .then(Commands.literal("confirm")
                            .then(Commands.argument("confirmationId", StringArgumentType.word())
                                    .executes(GraveAdminRelocateCommands::confirmRelocation)))
                    .then(Commands.literal("cancel")
                            .then(Commands.argument("confirmationId", StringArgumentType.word())
                                    .executes(GraveAdminRelocateCommands::cancelRelocation))));
        });
    }

    /**
     * Returns 1 only when the grave exists and the service reports that a confirmation was
     * created. A non-player source, a malformed UUID or an unknown grave each give 0.
     */
    private static int prepareRelocation(CommandContext<CommandSourceStack> context) {
        ServerPlayer administrator = requirePlayer(context);
        if (administrator == null) {
            return 0;
        }

        UUID graveId = parseUuid(context, administrator, "graveId");
        if (graveId == null) {
            return 0;
        }

        // The saved data is fetched from the running server on each call, so the lookup sees the
        // graves as they are now.
        GraveSavedData savedData = GraveSavedData.get(context.getSource().getServer());
        GraveRecord grave = savedData.findById(graveId).orElse(null);
        if (grave == null) {
            sendSimpleMessage(administrator, "The selected grave was not found.", "Das ausgewählte Grab wurde nicht gefunden.");
            return 0;
        }

        return GraveAdminRelocationService.createConfirmation(administrator, grave, savedData) ? 1 : 0;
    }

    /**
     * Yields 1 only when the service's confirmRelocation returns true.
     */
    private static int confirmRelocation(CommandContext<CommandSourceStack> context) {
        ServerPlayer administrator = requirePlayer(context);
        if (administrator == null) {
            return 0;
        }

        UUID confirmationId = parseUuid(context, administrator, "confirmationId");
        if (confirmationId == null) {
            return 0;
        }

        GraveSavedData savedData = GraveSavedData.get(context.getSource().getServer());
        return GraveAdminRelocationService.confirmRelocation(administrator, confirmationId, savedData) ? 1 : 0;
    }

    private static int cancelRelocation(CommandContext<CommandSourceStack> context) {
        ServerPlayer administrator = requirePlayer(context);
        if (administrator == null) {
            return 0;
        }

        UUID confirmationId = parseUuid(context, administrator, "confirmationId");
        if (confirmationId == null) {
            return 0;
        }

        // The service call returns nothing here, so cancel yields 1 whenever the player and UUID
        // are valid, whether or not a matching confirmation existed.
        GraveAdminRelocationService.cancelConfirmation(administrator, confirmationId);
        return 1;
    }

    /**
     * getPlayer returns null for sources that are not players, such as the server console. The
     * failure therefore goes to the source, because there is no player to message.
     */
    private static ServerPlayer requirePlayer(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player != null) {
            return player;
        }

        context.getSource().sendFailure(Component.literal("This command can only be used by a player."));
        return null;
    }

    /**
     * StringArgumentType.word() accepts letters, digits and hyphens, so a text such as
     * 123e4567-e89b-12d3-a456-426614174000 reaches UUID.fromString intact. Malformed text makes
     * fromString throw, and the player gets a localized error instead.
     */
    private static UUID parseUuid(CommandContext<CommandSourceStack> context, ServerPlayer player, String argumentName) {
        String value = StringArgumentType.getString(context, argumentName);
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            sendSimpleMessage(player, "Invalid UUID.", "Ungültige UUID.");
            return null;
        }
    }

    /**
     * Picks the German text only for GraveLanguage.GERMAN; every other language falls back to
     * English.
     */
    private static void sendSimpleMessage(ServerPlayer player, String english, String german) {
        player.sendSystemMessage(Component.literal(
                PlayerLanguageService.getLanguage(player) == GraveLanguage.GERMAN ? german : english
        ));
    }
}
