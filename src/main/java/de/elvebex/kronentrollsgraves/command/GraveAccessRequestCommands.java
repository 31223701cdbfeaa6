/*
 * Adds a "graveaccessrequest" command with send, accept and deny subcommands, each taking one word
 * argument that must parse as a UUID. Every handler follows the same order: require a player
 * source, parse the argument, then hand off to GraveAccessRequestService, loading GraveSavedData
 * from the server only where the service call takes it. Handlers return 1 on success and 0 on any
 * failure, which Brigadier reports as the command result.
 */
package de.elvebex.kronentrollsgraves.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import de.elvebex.kronentrollsgraves.access.GraveAccessRequestService;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.language.PlayerLanguageService;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers the approval-based cross-player access request commands.
 */
public final class GraveAccessRequestCommands {
    private GraveAccessRequestCommands() {
    }

    /**
     * Registers all access request commands.
     */
    public static void register() {
        // StringArgumentType.word() allows letters, digits and hyphens, so the usual hyphenated
        // UUID text arrives as a single token.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                Commands.literal("graveaccessrequest")
                        .then(Commands.literal("send")
                                .then(Commands.argument("graveId", StringArgumentType.word())
                                        .executes(GraveAccessRequestCommands::sendRequest)))
                        .then(Commands.literal("accept")
                                .then(Commands.argument("requestId", StringArgumentType.word())
                                        .executes(GraveAccessRequestCommands::acceptRequest)))
                        .then(Commands.literal("deny")
                                .then(Commands.argument("requestId", StringArgumentType.word())
                                        .executes(GraveAccessRequestCommands::denyRequest)))
        ));
    }

    /**
     * The requester is the calling player; the grave id names a grave they want access to.
     */
    private static int sendRequest(CommandContext<CommandSourceStack> context) {
        ServerPlayer requester = requirePlayer(context);
        if (requester == null) {
            return 0;
        }

        UUID graveId = parseUuid(context, requester, "graveId");
        if (graveId == null) {
            return 0;
        }

        GraveSavedData savedData = GraveSavedData.get(context.getSource().getServer());
        // A well-formed id that matches no stored grave gets the same "access.request.invalid"
        // message as malformed text, so the player cannot tell the two cases apart.
        GraveRecord record = savedData.findById(graveId).orElse(null);
        if (record == null) {
            requester.sendSystemMessage(PlayerLanguageService.message(requester, "access.request.invalid"));
            return 0;
        }

        GraveAccessRequestService.RequestCreationResult result =
                GraveAccessRequestService.createRequest(requester, record, savedData);

        // Only CREATED counts as success; every other creation result returns 0, and any message
        // for those cases is left to the service.
        return result == GraveAccessRequestService.RequestCreationResult.CREATED ? 1 : 0;
    }

    /**
     * The caller is treated as the grave owner; whether the request exists and belongs to them is
     * decided inside GraveAccessRequestService.acceptRequest.
     */
    private static int acceptRequest(CommandContext<CommandSourceStack> context) {
        ServerPlayer owner = requirePlayer(context);
        if (owner == null) {
            return 0;
        }

        UUID requestId = parseUuid(context, owner, "requestId");
        if (requestId == null) {
            return 0;
        }

        GraveSavedData savedData = GraveSavedData.get(context.getSource().getServer());
        return GraveAccessRequestService.acceptRequest(owner, requestId, savedData) ? 1 : 0;
    }

    private static int denyRequest(CommandContext<CommandSourceStack> context) {
        ServerPlayer owner = requirePlayer(context);
        if (owner == null) {
            return 0;
        }

        UUID requestId = parseUuid(context, owner, "requestId");
        if (requestId == null) {
            return 0;
        }

        // Denying takes no saved data, unlike accepting, so only the owner and request id are
        // passed.
        return GraveAccessRequestService.denyRequest(owner, requestId) ? 1 : 0;
    }

    /**
     * getPlayer() yields null for non-player sources such as the console, so the failure text is a
     * fixed English literal rather than a PlayerLanguageService message, which needs a player.
     */
    private static ServerPlayer requirePlayer(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();

        if (player != null) {
            return player;
        }

        context.getSource().sendFailure(Component.literal(
                "This command can only be used by a player."
        ));

        return null;
    }

    /**
     * UUID.fromString throws IllegalArgumentException on malformed text; it is caught here, the
     * player gets the localized invalid message, and null tells the caller to return 0.
     */
    private static UUID parseUuid(
            CommandContext<CommandSourceStack> context,
            ServerPlayer player,
            String argumentName
    ) {
        String uuidText = StringArgumentType.getString(context, argumentName);

        try {
            return UUID.fromString(uuidText);
        } catch (IllegalArgumentException exception) {
            player.sendSystemMessage(
                    PlayerLanguageService.message(player, "access.request.invalid")
            );
            return null;
        }
    }
}
