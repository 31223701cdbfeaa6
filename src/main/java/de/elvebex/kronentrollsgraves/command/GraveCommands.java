package de.elvebex.kronentrollsgraves.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.language.GraveLanguage;
import de.elvebex.kronentrollsgraves.language.PlayerLanguageService;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registriert die Spielerbefehle unter /grave: Hilfe, eigene Gräber, Grabdetails und Sprache.
 */
public final class GraveCommands {
    private GraveCommands() {
    }

    /**
     * Declares "grave"; GraveCompassCommands adds "compass" to the same root, which Brigadier
     * merges.
     */
    public static void register() {
        // Grave numbers and languages are single-word arguments parsed in the handlers, so bad
        // input gets a localized reply in place of a syntax error.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                Commands.literal("grave")
                        .executes(GraveCommands::showHelp)
                        .then(Commands.literal("list")
                                .executes(GraveCommands::listGraves))
                        .then(Commands.literal("info")
                                .then(Commands.argument("number", StringArgumentType.word())
                                        .executes(GraveCommands::showGraveInfo)))
                        .then(Commands.literal("language")
                                .executes(GraveCommands::showLanguage)
                                .then(Commands.argument("language", StringArgumentType.word())
                                        .executes(GraveCommands::changeLanguage)))
        ));
    }

    /**
     * The help needs no player; the console gets it in English.
     */
    private static int showHelp(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayer();

        for (String key : List.of("grave.help.title", "grave.help.list", "grave.help.info", "grave.help.language")) {
            source.sendSuccess(() -> PlayerLanguageService.message(player, key), false);
        }

        return 1;
    }

    /**
     * One line per grave, sorted by number. A grave without a physical position shows its death
     * position, so every line has coordinates.
     */
    private static int listGraves(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = requirePlayer(context);
        if (player == null) {
            return 0;
        }

        List<GraveRecord> graves = GraveSavedData.get(context.getSource().getServer()).findByOwner(player.getUUID());
        if (graves.isEmpty()) {
            player.sendSystemMessage(PlayerLanguageService.message(player, "grave.list.empty"));
            return 1;
        }

        player.sendSystemMessage(PlayerLanguageService.message(player, "grave.list.count", graves.size()));
        for (GraveRecord grave : graves) {
            GravePosition position = grave.gravePosition() != null ? grave.gravePosition() : grave.deathPosition();
            player.sendSystemMessage(Component.literal(
                    PlayerLanguageService.text(player, "grave.info.title", grave.ownerGraveNumber())
                            + " | " + grave.status().serializedName()
                            + " | " + position.toReadableString()
            ));
        }

        return 1;
    }

    private static int showGraveInfo(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = requirePlayer(context);
        if (player == null) {
            return 0;
        }

        String number = StringArgumentType.getString(context, "number");
        GraveRecord grave = findOwnGrave(context, player, number);
        if (grave == null) {
            player.sendSystemMessage(PlayerLanguageService.message(player, "grave.info.not_found", number));
            return 0;
        }

        player.sendSystemMessage(PlayerLanguageService.message(player, "grave.info.title", grave.ownerGraveNumber()));
        player.sendSystemMessage(PlayerLanguageService.message(player, "grave.info.status", grave.status().serializedName()));
        player.sendSystemMessage(PlayerLanguageService.message(
                player, "grave.info.death_position", grave.deathPosition().toReadableString()));
        if (grave.gravePosition() == null) {
            player.sendSystemMessage(PlayerLanguageService.message(player, "grave.info.not_placed"));
        } else {
            player.sendSystemMessage(PlayerLanguageService.message(
                    player, "grave.info.grave_position", grave.gravePosition().toReadableString()));
        }
        player.sendSystemMessage(PlayerLanguageService.message(player, "grave.info.experience", grave.storedExperiencePoints()));
        // Only the count is shown, as in the admin info; offline players' names are not known here.
        player.sendSystemMessage(PlayerLanguageService.message(player, "grave.info.trusted", grave.trustedPlayers().size()));

        return 1;
    }

    private static int showLanguage(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = requirePlayer(context);
        if (player == null) {
            return 0;
        }

        player.sendSystemMessage(PlayerLanguageService.message(
                player, "language.current", PlayerLanguageService.getLanguage(player).displayName()));
        player.sendSystemMessage(PlayerLanguageService.message(player, "language.help"));
        return 1;
    }

    /**
     * The confirmation is built after the change, so it is already in the new language.
     */
    private static int changeLanguage(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = requirePlayer(context);
        if (player == null) {
            return 0;
        }

        GraveLanguage language = GraveLanguage.fromInput(StringArgumentType.getString(context, "language")).orElse(null);
        if (language == null) {
            player.sendSystemMessage(PlayerLanguageService.message(player, "language.invalid"));
            return 0;
        }

        PlayerLanguageService.setLanguage(player, language);
        player.sendSystemMessage(PlayerLanguageService.message(player, "language.changed", language.displayName()));
        return 1;
    }

    /**
     * Text that is not a whole number matches no grave, the same as a number the player does not
     * own.
     */
    static GraveRecord findOwnGrave(
            CommandContext<CommandSourceStack> context,
            ServerPlayer player,
            String number
    ) {
        int graveNumber;
        try {
            graveNumber = Integer.parseInt(number);
        } catch (NumberFormatException exception) {
            return null;
        }

        return GraveSavedData.get(context.getSource().getServer())
                .findByOwner(player.getUUID())
                .stream()
                .filter(grave -> grave.ownerGraveNumber() == graveNumber)
                .findFirst()
                .orElse(null);
    }

    /**
     * A source without a player gets the English text, because message(null, …) falls back to
     * English.
     */
    static ServerPlayer requirePlayer(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player != null) {
            return player;
        }

        context.getSource().sendFailure(PlayerLanguageService.message(null, "language.player_only"));
        return null;
    }
}
