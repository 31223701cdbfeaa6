package de.elvebex.kronentrollsgraves.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.language.PlayerLanguageService;
import de.elvebex.kronentrollsgraves.navigation.GraveCompassService;
import de.elvebex.kronentrollsgraves.navigation.GraveNavigationService;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

/**
 * "/grave compass <number>" hands out or updates the compass for one of the player's own graves,
 * the manual way the compass messages point to.
 */
public final class GraveCompassCommands {
    private GraveCompassCommands() {
    }

    /**
     * Declares "grave" again. Brigadier merges it with the literal from GraveCommands.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                Commands.literal("grave")
                        .then(Commands.literal("compass")
                                .then(Commands.argument("number", StringArgumentType.word())
                                        .executes(GraveCompassCommands::giveCompass)))
        ));
    }

    /**
     * The compass service sends its own replies. The chat directions follow in any case, so a
     * player with a full inventory still learns where the grave is.
     */
    private static int giveCompass(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = GraveCommands.requirePlayer(context);
        if (player == null) {
            return 0;
        }

        String number = StringArgumentType.getString(context, "number");
        GraveRecord grave = GraveCommands.findOwnGrave(context, player, number);
        if (grave == null) {
            player.sendSystemMessage(PlayerLanguageService.message(player, "grave.info.not_found", number));
            return 0;
        }

        boolean compassGiven = GraveCompassService.giveOrUpdateCompass(player, grave);
        GraveNavigationService.sendNavigationInformation(player, grave);
        return compassGiven ? 1 : 0;
    }
}
