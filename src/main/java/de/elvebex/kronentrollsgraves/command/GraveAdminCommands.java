/*
 * Registers the /graveadmin command tree and implements each subcommand as a static handler that
 * reads the source, checks its arguments and replies in chat. Most handlers look up a grave record
 * in GraveSavedData by UUID, using parseUuid and a not-found check as a shared guard before any
 * output. The diagnose and integrity commands also match the stored dimension string to a loaded
 * ServerLevel through findLevel and inspect the block at the grave position. Restoration has three
 * steps: restore creates a confirmation through GraveAdminRestoreService, while confirm and cancel
 * pass a confirmation UUID and the calling player back to that service. All replies go through the
 * localization helpers, which choose German or English for each player.
 */
package de.elvebex.kronentrollsgraves.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import de.elvebex.kronentrollsgraves.admin.GraveAdminRestoreService;
import de.elvebex.kronentrollsgraves.appearance.GravestoneDisplayService;
import de.elvebex.kronentrollsgraves.audit.GraveAuditLogger;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.language.GraveLanguage;
import de.elvebex.kronentrollsgraves.language.PlayerLanguageService;
import de.elvebex.kronentrollsgraves.permission.GravePermissions;
import de.elvebex.kronentrollsgraves.placement.StoredTemporaryPlatform;
import de.elvebex.kronentrollsgraves.placement.TemporaryPlatformSavedData;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds no state: every handler is static and reads what it needs from the command context and the
 * server's saved data on each call.
 */
public final class GraveAdminCommands {

    /**
     * Private, so the class is used only through its static members.
     */
    private GraveAdminCommands() {
    }

    /**
     * Subscribes to Fabric's command registration event instead of registering directly, so the
     * tree is added whenever the server builds its dispatcher after this call.
     */
    public static void register() {
        // The inspect requirement on the root gates every subcommand, because Brigadier reaches
        // child nodes only through it. Reload and restore add their own stricter requirement,
        // while confirm and cancel have no requirement beyond the root's. A bare /graveadmin runs
        // the help text. StringArgumentType.word takes a single unquoted token of letters, digits
        // and characters such as - and _, which fits both UUID text and player names.
        CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, environment) ->
                dispatcher.register(Commands.literal("graveadmin")
                        .requires(GravePermissions.requireInspect())
                        .executes(GraveAdminCommands::showHelp)
                        .then(Commands.literal("list")
                                .executes(GraveAdminCommands::listAllGraves)
                        )
                        .then(Commands.literal("info")
                                .then(Commands.argument("graveId", StringArgumentType.word())
                                        .executes(GraveAdminCommands::showGraveInfo)
                                )
                        )
                        .then(Commands.literal("permissions")
                                .executes(GraveAdminCommands::showPermissions)
                        )
                        .then(Commands.literal("diagnose")
                                .then(Commands.argument("graveId", StringArgumentType.word())
                                        .executes(GraveAdminCommands::diagnoseGrave)
                                )
                        )
                        .then(Commands.literal("audit")
                                .then(Commands.argument("query", StringArgumentType.word())
                                        .executes(GraveAdminCommands::showAuditEntries)
                                )
                        )
                        .then(Commands.literal("integrity")
                                .executes(GraveAdminCommands::checkIntegrity)
                        )
                        .then(Commands.literal("reload")
                                .requires(GravePermissions.requireAdmin())
                                .executes(GraveAdminCommands::reloadConfig)
                        )
                        .then(Commands.literal("restore")
                                .requires(GravePermissions.requireRestore())
                                .then(Commands.argument("graveId", StringArgumentType.word())
                                        .then(Commands.argument("targetPlayer", StringArgumentType.word())
                                                .executes(GraveAdminCommands::prepareRestore)
                                        )
                                )
                        )
                        .then(Commands.literal("confirm")
                                .then(Commands.argument("confirmationId", StringArgumentType.word())
                                        .executes(GraveAdminCommands::confirmRestore)
                                )
                        )
                        .then(Commands.literal("cancel")
                                .then(Commands.argument("confirmationId", StringArgumentType.word())
                                        .executes(GraveAdminCommands::cancelRestore)
                                )
                        )
        ));
    }

    /**
     * Prints one localized line per subcommand and always returns 1. The text is fixed and does
     * not check which gated subcommands the source can actually run.
     */
    private static int showHelp(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        sendLocalized(
                source,
                "Grave administration:",
                "Grabverwaltung:"
        );

        sendLocalized(
                source,
                "/graveadmin list - List all graves",
                "/graveadmin list - Alle Gräber anzeigen"
        );

        sendLocalized(
                source,
                "/graveadmin info <grave UUID> - Show complete grave information",
                "/graveadmin info <Grab-UUID> - Vollständige Grabinformationen anzeigen"
        );

        sendLocalized(
                source,
                "/graveadmin restore <grave UUID> <online player> - Prepare a restoration",
                "/graveadmin restore <Grab-UUID> <Online-Spieler> - Wiederherstellung vorbereiten"
        );

        sendLocalized(
                source,
                "/graveadmin permissions - Show your effective permissions",
                "/graveadmin permissions - Eigene wirksame Rechte anzeigen"
        );

        sendLocalized(
                source,
                "/graveadmin diagnose <grave UUID> - Check a grave's runtime state",
                "/graveadmin diagnose <Grab-UUID> - Laufzeitstatus eines Grabes prüfen"
        );

        sendLocalized(
                source,
                "/graveadmin audit <grave UUID or player> - Show recent audit entries",
                "/graveadmin audit <Grab-UUID oder Spieler> - Letzte Audit-Einträge anzeigen"
        );

        sendLocalized(
                source,
                "/graveadmin integrity - Check stored graves for inconsistencies",
                "/graveadmin integrity - Gespeicherte Gräber auf Fehler prüfen"
        );

        sendLocalized(
                source,
                "/graveadmin reload - Reload and validate configuration",
                "/graveadmin reload - Konfiguration neu laden und prüfen"
        );

        return 1;
    }

    /**
     * Sorts by owner name ignoring case, then by the owner's own grave number, so one owner's
     * graves appear together in ascending order. For example, "bob" #2, "Alice" #1 and "bob" #1
     * print as Alice #1, bob #1, bob #2.
     */
    private static int listAllGraves(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        GraveSavedData savedData = GraveSavedData.get(source.getServer());

        Collection<GraveRecord> graves = savedData.allGraves();

        sendLocalized(
                source,
                "Stored graves: " + graves.size(),
                "Gespeicherte Gräber: " + graves.size()
        );

        // Each summary is built inside the supplier, so the language check and the component
        // creation happen only when the source actually produces the message.
        graves.stream()
                .sorted(Comparator
                        .comparing(GraveRecord::ownerName, String.CASE_INSENSITIVE_ORDER)
                        .thenComparingInt(GraveRecord::ownerGraveNumber)
                )
                .forEach(grave -> source.sendSuccess(
                        () -> createSummary(source, grave),
                        false
                ));

        // Brigadier uses the return value as the command result. An empty store still reports 1,
        // so the command counts as successful; otherwise the grave count is returned. For example,
        // 0 graves gives 1 and 7 graves gives 7.
        return Math.max(1, graves.size());
    }

    /**
     * Shows the full stored state of one grave, plus any temporary platform linked to it. An
     * unparsable id or an unknown grave ends with result 0 after a single failure message;
     * otherwise the result is 1.
     */
    private static int showGraveInfo(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        UUID graveId = parseUuid(
                source,
                StringArgumentType.getString(context, "graveId")
        );

        // parseUuid has already reported the bad input, so no second message is sent here.
        if (graveId == null) {
            return 0;
        }

        GraveSavedData savedData = GraveSavedData.get(source.getServer());
        // findById returns an Optional. Mapping an absent value to null lets one plain null check
        // end the handler, in the same way as the parse guard.
        GraveRecord grave = savedData.findById(graveId).orElse(null);

        if (grave == null) {
            sendLocalizedFailure(
                    source,
                    "The requested grave was not found.",
                    "Das angeforderte Grab wurde nicht gefunden."
            );
            return 0;
        }

        sendLocalized(
                source,
                "Grave details",
                "Grabdetails"
        );

        // The id is sent as a clickable component instead of plain text, so it can be copied into
        // info, diagnose, audit or restore.
        source.sendSuccess(
                () -> createCopyableGraveId(source, grave.graveId()),
                false
        );

        sendLocalized(
                source,
                "Owner: " + grave.ownerName()
                        + " | UUID: " + grave.ownerUuid(),
                "Eigentümer: " + grave.ownerName()
                        + " | UUID: " + grave.ownerUuid()
        );

        sendLocalized(
                source,
                "Owner grave number: " + grave.ownerGraveNumber(),
                "Grabnummer des Eigentümers: " + grave.ownerGraveNumber()
        );

        sendLocalized(
                source,
                "Status: " + grave.status().serializedName(),
                "Status: " + grave.status().serializedName()
        );

        sendLocalized(
                source,
                "Death position: " + grave.deathPosition().toReadableString(),
                "Todesposition: " + grave.deathPosition().toReadableString()
        );

        // A grave can have no physical position, so this is checked before toReadableString is
        // called on it. The death position above is always printed.
        if (grave.gravePosition() == null) {
            sendLocalized(
                    source,
                    "Physical grave position: none",
                    "Physische Grabposition: keine"
            );
        } else {
            sendLocalized(
                    source,
                    "Physical grave position: "
                            + grave.gravePosition().toReadableString(),
                    "Physische Grabposition: "
                            + grave.gravePosition().toReadableString()
            );
        }

        sendLocalized(
                source,
                "Stored stacks: " + grave.inventory().countNonEmptyStacks()
                        + " | Items: " + grave.inventory().countAllItems()
                        + " | XP: " + grave.storedExperiencePoints(),
                "Gespeicherte Stacks: "
                        + grave.inventory().countNonEmptyStacks()
                        + " | Items: " + grave.inventory().countAllItems()
                        + " | XP: " + grave.storedExperiencePoints()
        );

        sendLocalized(
                source,
                "Trusted players: " + grave.trustedPlayers().size()
                        + " | Public access: " + grave.publicAccess(),
                "Freigegebene Spieler: "
                        + grave.trustedPlayers().size()
                        + " | Öffentlicher Zugriff: "
                        + grave.publicAccess()
        );

        // Platform data is a separate saved-data store queried by grave id. An absent entry prints
        // "none" instead of the platform fields.
        TemporaryPlatformSavedData platformSavedData =
                TemporaryPlatformSavedData.get(source.getServer());

        StoredTemporaryPlatform platform =
                platformSavedData.findByGraveId(grave.graveId()).orElse(null);

        if (platform == null) {
            sendLocalized(
                    source,
                    "Temporary platform: none",
                    "Temporäre Plattform: keine"
            );
        } else {
            sendLocalized(
                    source,
                    "Temporary platform: "
                            + platform.platformId()
                            + " | "
                            + platform.dimension()
                            + " | center X "
                            + platform.centerX()
                            + ", Y "
                            + platform.centerY()
                            + ", Z "
                            + platform.centerZ()
                            + " | blocks: "
                            + platform.generatedBlocks().size()
                            + " | removal pending: "
                            + platform.removalPending(),
                    "Temporäre Plattform: "
                            + platform.platformId()
                            + " | "
                            + platform.dimension()
                            + " | Mittelpunkt X "
                            + platform.centerX()
                            + ", Y "
                            + platform.centerY()
                            + ", Z "
                            + platform.centerZ()
                            + " | Blöcke: "
                            + platform.generatedBlocks().size()
                            + " | Entfernung vorgemerkt: "
                            + platform.removalPending()
            );
        }

        return 1;
    }

    /**
     * Reports each permission check as evaluated for this source, so the output shows what
     * GravePermissions decides for the console, a command block or a player. Permission names are
     * printed untranslated; only the granted or not granted value is localized.
     */
    private static int showPermissions(
            CommandContext<CommandSourceStack> context
    ) {
        CommandSourceStack source = context.getSource();

        sendLocalized(
                source,
                "Effective Tombkeeper'sGraves permissions:",
                "Wirksame Tombkeeper'sGraves-Rechte:"
        );

        sendPermissionLine(
                source,
                "owner",
                GravePermissions.hasOwnerPermission(source)
        );

        sendPermissionLine(
                source,
                "admin",
                GravePermissions.hasAdminPermission(source)
        );

        sendPermissionLine(
                source,
                "inspect",
                GravePermissions.hasInspectPermission(source)
        );

        sendPermissionLine(
                source,
                "restore",
                GravePermissions.hasRestorePermission(source)
        );

        sendPermissionLine(
                source,
                "remove",
                GravePermissions.hasRemovePermission(source)
        );

        sendPermissionLine(
                source,
                "relocate",
                GravePermissions.hasRelocatePermission(source)
        );

        sendPermissionLine(
                source,
                "access.bypass",
                GravePermissions.mayBypassAccess(source)
        );

        return 1;
    }

    /**
     * Compared with info, this adds placement bookkeeping, raw epoch-second timestamps and a live
     * check of the world at the grave position. It returns 1 once the grave is found, even when
     * the dimension is unavailable or the carrier is absent.
     */
    private static int diagnoseGrave(
            CommandContext<CommandSourceStack> context
    ) {
        CommandSourceStack source = context.getSource();
        UUID graveId = parseUuid(
                source,
                StringArgumentType.getString(context, "graveId")
        );

        if (graveId == null) {
            return 0;
        }

        GraveRecord grave = GraveSavedData.get(source.getServer())
                .findById(graveId)
                .orElse(null);

        if (grave == null) {
            sendLocalizedFailure(
                    source,
                    "The requested grave was not found.",
                    "Das angeforderte Grab wurde nicht gefunden."
            );
            return 0;
        }

        sendLocalized(
                source,
                "Diagnostic state for " + grave.graveId(),
                "Diagnosestatus für " + grave.graveId()
        );

        sendLocalized(
                source,
                "Status: " + grave.status().serializedName()
                        + " | recoverable_items="
                        + grave.inventory().countAllItems()
                        + " | recoverable_xp="
                        + grave.storedExperiencePoints(),
                "Status: " + grave.status().serializedName()
                        + " | Items="
                        + grave.inventory().countAllItems()
                        + " | XP="
                        + grave.storedExperiencePoints()
        );

        sendLocalized(
                source,
                "Placement attempts: " + grave.placementAttempts()
                        + " | last attempt epoch: "
                        + grave.lastPlacementAttemptEpochSeconds(),
                "Platzierungsversuche: "
                        + grave.placementAttempts()
                        + " | letzter Versuch (Epoch): "
                        + grave.lastPlacementAttemptEpochSeconds()
        );

        sendLocalized(
                source,
                "Expiration epoch: "
                        + grave.expirationTimeEpochSeconds()
                        + " | public access epoch: "
                        + grave.publicAccessTimeEpochSeconds(),
                "Ablauf (Epoch): "
                        + grave.expirationTimeEpochSeconds()
                        + " | öffentlicher Zugriff (Epoch): "
                        + grave.publicAccessTimeEpochSeconds()
        );

        // A world check needs a position, so graves without one stop after this line.
        if (grave.gravePosition() == null) {
            sendLocalized(
                    source,
                    "Physical state: virtual/no position",
                    "Physischer Status: virtuell/keine Position"
            );
        } else {
            sendLocalized(
                    source,
                    "Physical position: "
                            + grave.gravePosition().toReadableString(),
                    "Physische Position: "
                            + grave.gravePosition().toReadableString()
            );

            // The dimension is stored as a string and has to be matched against the server's
            // loaded levels. A null result means no level with that identifier exists on this
            // server.
            ServerLevel level = findLevel(
                    source.getServer(),
                    grave.gravePosition().dimension()
            );

            if (level == null) {
                sendLocalizedFailure(
                        source,
                        "Dimension is unavailable.",
                        "Dimension ist nicht verfügbar."
                );
            } else {
                // GravePosition is its own type that also carries the dimension, so its
                // coordinates are copied into a BlockPos for the level queries.
                BlockPos pos = new BlockPos(
                        grave.gravePosition().x(),
                        grave.gravePosition().y(),
                        grave.gravePosition().z()
                );

                // Reports the chunk state and the block at the position separately, so an unloaded
                // chunk can be told apart from a missing carrier. The block is read only in a loaded
                // chunk, so diagnosing never loads or generates one.
                boolean chunkLoaded = level.hasChunkAt(pos);
                boolean carrierPresent = chunkLoaded
                        && GravestoneDisplayService.isAnyGraveCarrier(level.getBlockState(pos));
                sendLocalized(
                        source,
                        "Chunk loaded: " + chunkLoaded
                                + " | carrier present: "
                                + carrierPresent,
                        "Chunk geladen: " + chunkLoaded
                                + " | Grabblock vorhanden: "
                                + carrierPresent
                );
            }
        }

        return 1;
    }

    /**
     * Passes the raw query and a limit of 20 to the audit logger, which decides how the query
     * matches. Each returned line is sent unchanged. Returns 1 only when at least one entry
     * matched, and 0 for no match or for an IOException, which is reported as a read failure
     * instead of being rethrown.
     */
    private static int showAuditEntries(
            CommandContext<CommandSourceStack> context
    ) {
        CommandSourceStack source = context.getSource();
        String query = StringArgumentType.getString(context, "query");

        try {
            List<String> entries = GraveAuditLogger.readRecentEntries(query, 20);

            sendLocalized(
                    source,
                    "Matching audit entries: " + entries.size(),
                    "Passende Audit-Einträge: " + entries.size()
            );

            // The count line goes out first, then each entry. The empty-result notice therefore
            // follows a count of 0.
            entries.forEach(line -> source.sendSuccess(
                    () -> Component.literal(line),
                    false
            ));

            if (entries.isEmpty()) {
                sendLocalized(
                        source,
                        "No matching audit entries were found.",
                        "Keine passenden Audit-Einträge gefunden."
                );
            }

            return entries.isEmpty() ? 0 : 1;
        } catch (IOException exception) {
            sendLocalizedFailure(
                    source,
                    "The audit log could not be read.",
                    "Der Audit-Log konnte nicht gelesen werden."
            );
            return 0;
        }
    }

    /**
     * Scans all stored graves once and counts three kinds of inconsistency. Graves without a
     * physical position are skipped in the scan but still included in the graves= total, which
     * comes from savedData.size(). Only duplicates and missing carriers affect the result;
     * unavailable dimensions are reported but still allow a result of 1.
     */
    private static int checkIntegrity(
            CommandContext<CommandSourceStack> context
    ) {
        CommandSourceStack source = context.getSource();
        GraveSavedData savedData = GraveSavedData.get(source.getServer());

        // Holds the readable string of each position seen so far. Two graves count as sharing a
        // position when those strings are equal.
        Set<String> positions = new HashSet<>();
        int duplicatePositions = 0;
        int missingCarrierBlocks = 0;
        int unloadedDimensions = 0;

        for (GraveRecord grave : savedData.allGraves()) {
            if (grave.gravePosition() == null) {
                continue;
            }

            String key = grave.gravePosition().toReadableString();
            // Set.add returns false for a key that is already present, so each extra grave at a
            // position adds one: three graves at one spot give duplicate_positions=2. This runs
            // before the dimension check, so duplicates are counted even in unavailable
            // dimensions.
            if (!positions.add(key)) {
                duplicatePositions++;
            }

            ServerLevel level = findLevel(
                    source.getServer(),
                    grave.gravePosition().dimension()
            );

            // Without a level the block cannot be read. The carrier check is skipped, and the
            // grave counts only as an unavailable dimension.
            if (level == null) {
                unloadedDimensions++;
                continue;
            }

            BlockPos pos = new BlockPos(
                    grave.gravePosition().x(),
                    grave.gravePosition().y(),
                    grave.gravePosition().z()
            );

            // A grave in an unloaded chunk is not counted as missing. hasChunkAt short-circuits
            // before getBlockState, so the scan reads only chunks already in memory.
            if (level.hasChunkAt(pos)
                    && !GravestoneDisplayService.isAnyGraveCarrier(
                    level.getBlockState(pos)
            )) {
                missingCarrierBlocks++;
            }
        }

        sendLocalized(
                source,
                "Integrity: graves=" + savedData.size()
                        + " duplicate_positions=" + duplicatePositions
                        + " missing_loaded_carriers=" + missingCarrierBlocks
                        + " unavailable_dimensions=" + unloadedDimensions,
                "Integrität: Gräber=" + savedData.size()
                        + " doppelte_Positionen=" + duplicatePositions
                        + " fehlende_geladene_Grabblöcke="
                        + missingCarrierBlocks
                        + " nicht_verfügbare_Dimensionen="
                        + unloadedDimensions
        );

        // For example, 0 duplicates, 0 missing and 3 unavailable dimensions return 1, while any
        // duplicate or missing carrier returns 0.
        return duplicatePositions == 0 && missingCarrierBlocks == 0 ? 1 : 0;
    }

    /**
     * Reruns GraveConfig.load and then reports success. If load throws, the exception leaves this
     * handler before the message is sent. The admin requirement on the reload node is the only
     * permission check; the handler itself tests nothing.
     */
    private static int reloadConfig(
            CommandContext<CommandSourceStack> context
    ) {
        GraveConfig.load();
        sendLocalized(
                context.getSource(),
                "Configuration reloaded and validated.",
                "Konfiguration wurde neu geladen und geprüft."
        );
        return 1;
    }

    /**
     * Scans all loaded levels in turn and compares each level's dimension identifier, as text,
     * with the stored dimension string. Returns null when nothing matches, which callers report as
     * an unavailable dimension.
     */
    private static ServerLevel findLevel(
            MinecraftServer server,
            String dimension
    ) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().identifier().toString().equals(dimension)) {
                return level;
            }
        }

        return null;
    }

    /**
     * Checks in this order: the source must be a player, the grave id must parse and exist, and
     * the target must be an online player found by name. Each failure sends one message and
     * returns 0. Only after all checks pass is GraveAdminRestoreService asked to create a
     * confirmation, and its boolean becomes the command result.
     */
    private static int prepareRestore(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerPlayer administrator = source.getPlayer();

        if (administrator == null) {
            sendLocalizedFailure(
                    source,
                    "This action must be prepared by a player.",
                    "Diese Aktion muss von einem Spieler vorbereitet werden."
            );
            return 0;
        }

        UUID graveId = parseUuid(
                source,
                StringArgumentType.getString(context, "graveId")
        );

        if (graveId == null) {
            return 0;
        }

        GraveSavedData savedData = GraveSavedData.get(source.getServer());
        GraveRecord grave = savedData.findById(graveId).orElse(null);

        if (grave == null) {
            sendLocalizedFailure(
                    source,
                    "The requested grave was not found.",
                    "Das angeforderte Grab wurde nicht gefunden."
            );
            return 0;
        }

        // The target name comes directly from the word argument. Only players currently in the
        // server's player list are found; anyone else yields null.
        String targetName = StringArgumentType.getString(context, "targetPlayer");
        ServerPlayer targetPlayer = source.getServer()
                .getPlayerList()
                .getPlayerByName(targetName);

        if (targetPlayer == null) {
            sendLocalizedFailure(
                    source,
                    "The selected target player is not online.",
                    "Der ausgewählte Zielspieler ist nicht online."
            );
            return 0;
        }

        return GraveAdminRestoreService.createConfirmation(
                administrator,
                grave,
                targetPlayer
        ) ? 1 : 0;
    }

    /**
     * Returns 0 without any message when run from a non-player source. A player's confirmation id
     * must parse before the service is called. The grave store is passed along, so the service
     * works against the same store the other handlers read.
     */
    private static int confirmRestore(CommandContext<CommandSourceStack> context) {
        ServerPlayer administrator = context.getSource().getPlayer();
        if (administrator == null) {
            return 0;
        }

        UUID confirmationId = parseUuid(
                context.getSource(),
                StringArgumentType.getString(context, "confirmationId")
        );

        if (confirmationId == null) {
            return 0;
        }

        GraveSavedData savedData = GraveSavedData.get(context.getSource().getServer());

        return GraveAdminRestoreService.confirmRestore(
                administrator,
                confirmationId,
                savedData
        ) ? 1 : 0;
    }

    /**
     * Returns 1 whenever the id parses, because cancelConfirmation returns nothing that this
     * handler could check.
     */
    private static int cancelRestore(CommandContext<CommandSourceStack> context) {
        ServerPlayer administrator = context.getSource().getPlayer();
        if (administrator == null) {
            return 0;
        }

        UUID confirmationId = parseUuid(
                context.getSource(),
                StringArgumentType.getString(context, "confirmationId")
        );

        if (confirmationId == null) {
            return 0;
        }

        GraveAdminRestoreService.cancelConfirmation(administrator, confirmationId);
        return 1;
    }

    /**
     * Returns the parsed UUID, or null when the text is malformed. On malformed text it sends the
     * localized failure itself, so callers only need to return 0. UUID.fromString expects the
     * hyphenated hexadecimal form.
     */
    private static UUID parseUuid(
            CommandSourceStack source,
            String uuidText
    ) {
        try {
            return UUID.fromString(uuidText);
        } catch (IllegalArgumentException exception) {
            sendLocalizedFailure(
                    source,
                    "Invalid UUID.",
                    "Ungültige UUID."
            );
            return null;
        }
    }

    /**
     * Builds one list row: owner, per-owner grave number, status, a position, then the clickable
     * id. Falls back to the death position when the grave has no physical one, so such graves
     * still show where the owner died. The trailing separator keeps the id link at the end of the
     * row.
     */
    private static Component createSummary(
            CommandSourceStack source,
            GraveRecord grave
    ) {
        GravePosition position = grave.gravePosition() != null
                ? grave.gravePosition()
                : grave.deathPosition();

        Component description;

        if (isGerman(source)) {
            description = Component.literal(
                    grave.ownerName()
                            + " | Grab #"
                            + grave.ownerGraveNumber()
                            + " | "
                            + grave.status().serializedName()
                            + " | "
                            + position.toReadableString()
                            + " | "
            );
        } else {
            description = Component.literal(
                    grave.ownerName()
                            + " | Grave #"
                            + grave.ownerGraveNumber()
                            + " | "
                            + grave.status().serializedName()
                            + " | "
                            + position.toReadableString()
                            + " | "
            );
        }

        return Component.empty()
                .append(description)
                .append(createCopyableGraveId(source, grave.graveId()));
    }

    /**
     * The visible text carries an "ID: " prefix, but a click copies only the bare UUID string, so
     * the clipboard content can be pasted directly as a command argument. Only the hover hint is
     * localized.
     */
    private static Component createCopyableGraveId(
            CommandSourceStack source,
            UUID graveId
    ) {
        String hoverText = isGerman(source)
                ? "Klicken, um die Grab-ID zu kopieren"
                : "Click to copy the grave ID";

        return Component.literal("ID: " + graveId)
                .withStyle(style -> style
                        .withColor(ChatFormatting.AQUA)
                        .withUnderlined(true)
                        .withClickEvent(
                                new ClickEvent.CopyToClipboard(
                                        graveId.toString()
                                )
                        )
                        .withHoverEvent(
                                new HoverEvent.ShowText(
                                        Component.literal(hoverText)
                                )
                        )
                );
    }

    /**
     * The permission name stays untranslated; only the verdict follows the source's language.
     */
    private static void sendPermissionLine(
            CommandSourceStack source,
            String permission,
            boolean granted
    ) {
        String value;

        if (isGerman(source)) {
            value = granted ? "erlaubt" : "nicht erlaubt";
        } else {
            value = granted ? "granted" : "not granted";
        }

        sendLine(source, permission + ": " + value);
    }

    /**
     * The language is decided inside the supplier, so the player lookup happens when the message
     * is produced, not when this method is called. Callers build both strings even though only one
     * is shown.
     */
    private static void sendLocalized(
            CommandSourceStack source,
            String english,
            String german
    ) {
        source.sendSuccess(
                () -> Component.literal(
                        isGerman(source)
                                ? german
                                : english
                ),
                false
        );
    }

    /**
     * sendFailure takes a finished component instead of a supplier, so the language is chosen
     * immediately here.
     */
    private static void sendLocalizedFailure(
            CommandSourceStack source,
            String english,
            String german
    ) {
        source.sendFailure(
                Component.literal(
                        isGerman(source)
                                ? german
                                : english
                )
        );
    }

    /**
     * Sends the text unchanged with no language choice, so callers must pass text that needs no
     * translation or is already localized.
     */
    private static void sendLine(
            CommandSourceStack source,
            String text
    ) {
        source.sendSuccess(
                () -> Component.literal(text),
                false
        );
    }

    // Non-player sources (console, command blocks) always get English output.
    private static boolean isGerman(CommandSourceStack source) {
        // A player gets German only when their stored language equals GERMAN; every other value
        // falls back to English.
        ServerPlayer player = source.getPlayer();

        if (player == null) {
            return false;
        }

        return PlayerLanguageService.getLanguage(player)
                == GraveLanguage.GERMAN;
    }
}
