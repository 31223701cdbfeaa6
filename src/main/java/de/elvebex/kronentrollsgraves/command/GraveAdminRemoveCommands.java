/*
 * Registers a two-step admin command for deleting a grave and delegates the real work to
 * GraveAdminRemovalService. First, "graveadmin remove <graveId>" resolves the grave through
 * GraveSavedData and asks the service for a pending confirmation. Then "graveadminremove
 * confirm|cancel <confirmationId>" carries out or discards that confirmation. Each handler stops
 * with 0 when the source is not a player or the argument is not a valid UUID. Otherwise it returns
 * 1 or 0 depending on what the service reports.
 */
package de.elvebex.kronentrollsgraves.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import de.elvebex.kronentrollsgraves.admin.GraveAdminRemovalService;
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
 * Static-only utility; the private constructor blocks instantiation.
 */
public final class GraveAdminRemoveCommands {
    private GraveAdminRemoveCommands() {
    }

    /**
     * Registration is deferred to Fabric's command registration event, so calling this only
     * subscribes a listener.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // The remove permission check is attached to the "remove" node, so it guards only the
            // preparing step and not the later confirm and cancel commands.
            dispatcher.register(Commands.literal("graveadmin")
                    .then(Commands.literal("remove")
                            .requires(GravePermissions.requireRemove())
                            .then(Commands.argument("graveId", StringArgumentType.word())
                                    .executes(GraveAdminRemoveCommands::prepareRemoval))));

            // This separate root has no requires predicate; it takes only the confirmation
            // identifier, which the service resolves for the calling player.
            dispatcher.register(Commands.literal("graveadminremove")
                    .then(Commands.literal("confirm")
                            .then(Commands.argument("confirmationId", StringArgumentType.word())
                                    .executes(GraveAdminRemoveCommands::confirmRemoval)))
                    .then(Commands.literal("cancel")
                            .then(Commands.argument("confirmationId", StringArgumentType.word())
                                    .executes(GraveAdminRemoveCommands::cancelRemoval))));
        });
    }

    /**
     * Returns 0 if no player issued the command, if the UUID is malformed or if no grave has that
     * id. Otherwise it returns 1 exactly when the service created a confirmation.
     */
    private static int prepareRemoval(CommandContext<CommandSourceStack> context) {
        ServerPlayer administrator = requirePlayer(context);
        if (administrator == null) {
            return 0;
        }

        UUID graveId = parseUuid(context, administrator, "graveId");
        if (graveId == null) {
            return 0;
        }

        GraveSavedData savedData = GraveSavedData.get(context.getSource().getServer());
        // findById returns an Optional; turning it into null lets the missing-grave case share the
        // early-return style used above.
        GraveRecord grave = savedData.findById(graveId).orElse(null);
        if (grave == null) {
            sendSimpleMessage(administrator, "The selected grave was not found.", "Das ausgewählte Grab wurde nicht gefunden.");
            return 0;
        }

        return GraveAdminRemovalService.createConfirmation(administrator, grave, savedData) ? 1 : 0;
    }

    /**
     * Unlike prepareRemoval, this handler does not look up a grave; it hands the confirmation id
     * and saved data straight to the service and mirrors its boolean result.
     */
    private static int confirmRemoval(CommandContext<CommandSourceStack> context) {
        ServerPlayer administrator = requirePlayer(context);
        if (administrator == null) {
            return 0;
        }

        UUID confirmationId = parseUuid(context, administrator, "confirmationId");
        if (confirmationId == null) {
            return 0;
        }

        GraveSavedData savedData = GraveSavedData.get(context.getSource().getServer());
        return GraveAdminRemovalService.confirmRemoval(administrator, confirmationId, savedData) ? 1 : 0;
    }

    private static int cancelRemoval(CommandContext<CommandSourceStack> context) {
        ServerPlayer administrator = requirePlayer(context);
        if (administrator == null) {
            return 0;
        }

        UUID confirmationId = parseUuid(context, administrator, "confirmationId");
        if (confirmationId == null) {
            return 0;
        }

        // Any result of the cancellation is ignored, so this path reports 1 once the player and
        // UUID checks pass.
        GraveAdminRemovalService.cancelConfirmation(administrator, confirmationId);
        return 1;
    }

    /**
     * Console and other non-player sources get null from getPlayer and receive the failure text on
     * the source itself.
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
     * Reads the named word argument and parses it as a UUID. A malformed value throws
     * IllegalArgumentException, which becomes a localized "Invalid UUID." message and a null
     * result.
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
     * German is chosen only when the player's language is GERMAN; all other values produce the
     * English string.
     */
    private static void sendSimpleMessage(ServerPlayer player, String english, String german) {
        player.sendSystemMessage(Component.literal(PlayerLanguageService.getLanguage(player) == GraveLanguage.GERMAN ? german : english));
    }
}
