/*
 * Adds the "graveadmin repair" command for players with admin permission and forwards it to
 * GraveRepairService. Without an argument, the command repairs every grave. With a grave UUID, it
 * first looks the grave up in GraveSavedData and then repairs only that grave. Both forms need a
 * player source, and the single form also needs a valid UUID of an existing grave; otherwise the
 * handler returns 0 after a message.
 */
package de.elvebex.kronentrollsgraves.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import de.elvebex.kronentrollsgraves.admin.GraveRepairService;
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

public final class GraveAdminRepairCommands {
    private GraveAdminRepairCommands() {
    }

    /**
     * The requires predicate sits on the repair node itself, so it guards both the bare form and
     * the form that takes a graveId.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                Commands.literal("graveadmin")
                        .then(Commands.literal("repair")
                                .requires(GravePermissions.requireAdmin())
                                .executes(GraveAdminRepairCommands::repairAll)
                                .then(Commands.argument("graveId", StringArgumentType.word())
                                        .executes(GraveAdminRepairCommands::repairSingle)))
        ));
    }

    /**
     * Returns at least 1 whenever a player ran it, so the command counts as successful even when
     * nothing was restored.
     */
    private static int repairAll(CommandContext<CommandSourceStack> context) {
        ServerPlayer administrator = requirePlayer(context);
        if (administrator == null) {
            return 0;
        }

        GraveRepairService.RepairResult result = GraveRepairService.repairAll(administrator);
        // Brigadier treats the return as a result count. Math.max lifts 0 restored blocks to 1,
        // while 5 restored blocks return 5.
        return Math.max(1, result.restoredGraveBlocks());
    }

    private static int repairSingle(CommandContext<CommandSourceStack> context) {
        ServerPlayer administrator = requirePlayer(context);
        if (administrator == null) {
            return 0;
        }

        UUID graveId = parseUuid(context, administrator);
        if (graveId == null) {
            return 0;
        }

        GraveSavedData savedData = GraveSavedData.get(context.getSource().getServer());
        GraveRecord grave = savedData.findById(graveId).orElse(null);
        if (grave == null) {
            sendMessage(administrator, "The selected grave was not found.", "Das ausgewählte Grab wurde nicht gefunden.");
            return 0;
        }

        GraveRepairService.GraveRepairOutcome outcome = GraveRepairService.repairSingle(administrator, grave);
        // Both RESTORED and ALREADY_VALID count as success and return 1; any other outcome returns
        // 0.
        return outcome == GraveRepairService.GraveRepairOutcome.RESTORED
                || outcome == GraveRepairService.GraveRepairOutcome.ALREADY_VALID ? 1 : 0;
    }

    /**
     * Always reads the "graveId" argument, the only argument this command defines. A malformed
     * value yields null after a localized message naming the grave UUID.
     */
    private static UUID parseUuid(CommandContext<CommandSourceStack> context, ServerPlayer player) {
        String text = StringArgumentType.getString(context, "graveId");
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException exception) {
            sendMessage(player, "Invalid grave UUID.", "Ungültige Grab-UUID.");
            return null;
        }
    }

    /**
     * A null player means the source is not a player, such as the console, so the error is sent to
     * the source instead.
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
     * Sends German text only for GraveLanguage.GERMAN and English for every other language.
     */
    private static void sendMessage(ServerPlayer player, String english, String german) {
        player.sendSystemMessage(Component.literal(PlayerLanguageService.getLanguage(player) == GraveLanguage.GERMAN ? german : english));
    }
}
