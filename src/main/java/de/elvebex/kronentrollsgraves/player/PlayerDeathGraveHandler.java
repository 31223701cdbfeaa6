/*
 * Turns a confirmed player death into a stored grave record and, where possible, a placed grave
 * block. The player's inventory and XP are cleared only after that record exists.
 * processConfirmedDeath filters out null input and vanilla keep_inventory deaths, blocks a second
 * run for the same player through DEATHS_IN_PROGRESS, and hands over to createGraveForDeath. That
 * method snapshots the contents, persists the record in GraveSavedData, then either places it
 * through GravePlacementService or leaves it virtual when the per-player limit is reached. It
 * writes an audit entry and tells the player. Every behaviour switch is read from GraveConfig at
 * the moment it is checked.
 */
package de.elvebex.kronentrollsgraves.player;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.audit.GraveAuditLogger;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.grave.GraveHeadDropService;
import de.elvebex.kronentrollsgraves.grave.GraveInventory;
import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.language.GraveLanguage;
import de.elvebex.kronentrollsgraves.language.PlayerLanguageService;
import de.elvebex.kronentrollsgraves.navigation.GraveCompassService;
import de.elvebex.kronentrollsgraves.placement.GravePlacementResult;
import de.elvebex.kronentrollsgraves.placement.GravePlacementService;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;
import de.elvebex.kronentrollsgraves.transfer.PlayerInventoryAdapter;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.gamerules.GameRules;

public final class PlayerDeathGraveHandler {
    /*
     * Tracks deaths that are currently being processed. This guard prevents
     * two graves from being created for the same player while a death is
     * still being handled.
     */
    private static final Set<UUID> DEATHS_IN_PROGRESS = new HashSet<>();

    /**
     * Static-only handler; the private constructor keeps it from being instantiated.
     */
    private PlayerDeathGraveHandler() {
    }

    /**
     * Only writes a log line; it attaches no listener itself.
     */
    public static void register() {
        KronentrollsGraves.LOGGER.info("Confirmed player-death processing registered.");
    }

    /**
     * Entry point for a death that is already confirmed; a null player or damage source ends it at
     * once without any message. Any RuntimeException from building the grave is logged and
     * answered with a red chat warning. Clearing comes last in createGraveForDeath, so a throw
     * before that step leaves the inventory in place.
     */
    public static void processConfirmedDeath(
            ServerPlayer player,
            DamageSource damageSource
    ) {
        if (player == null || damageSource == null) {
            return;
        }

        /*
         * Keep Inventory is a vanilla feature. If it is enabled, the player
         * retains the inventory and XP. In that case Elvebex's Graves must
         * not create a second hidden copy of the inventory.
         */
        if (usesVanillaKeepInventory(player)) {
            handleKeepInventoryDeath(player, damageSource);
            return;
        }

        UUID playerUuid = player.getUUID();

        // Set.add returns false when the UUID is already present, so a second call for the same
        // player before the first finishes is dropped with a warning instead of building another
        // grave.
        if (!DEATHS_IN_PROGRESS.add(playerUuid)) {
            KronentrollsGraves.LOGGER.warn(
                    "Duplicate confirmed death processing for player {} was prevented.",
                    player.getGameProfile().name()
            );
            return;
        }

        try {
            createGraveForDeath(player, damageSource);
        } catch (RuntimeException exception) {
            KronentrollsGraves.LOGGER.error(
                    "A safe grave could not be created for player {}. "
                            + "Elvebex'sGraves did not clear the player's inventory.",
                    player.getGameProfile().name(),
                    exception
            );
            sendInternalFailureMessage(player);
        } finally {
            // Removed in finally so the guard is lifted after success, an early return or a
            // failure alike; without this, that player could never get a grave again.
            DEATHS_IN_PROGRESS.remove(playerUuid);
        }
    }

    /**
     * Reads the keep_inventory gamerule of the level the player is in at death.
     */
    private static boolean usesVanillaKeepInventory(ServerPlayer player) {
        ServerLevel level = player.level();
        return level.getGameRules().get(GameRules.KEEP_INVENTORY);
    }

    /**
     * The debug log line depends on storage logging and the chat notice on recovery warnings; the
     * two switches are independent, and the language check picks German or English text.
     */
    private static void handleKeepInventoryDeath(
            ServerPlayer player,
            DamageSource damageSource
    ) {
        if (GraveConfig.get().debug.logStorageOperations) {
            KronentrollsGraves.LOGGER.info(
                    "No grave was created for player {} because the keep_inventory gamerule is active. Death cause: {}.",
                    player.getGameProfile().name(),
                    damageSource.getMsgId()
            );
        }

        if (!GraveConfig.get().messages.showRecoveryWarnings) {
            return;
        }

        if (isGerman(player)) {
            player.sendSystemMessage(
                    Component.literal(
                            "Keep Inventory ist aktiviert. Es wurde kein Grab erzeugt, "
                                    + "da Inventar und XP beim Respawn erhalten bleiben."
                    ).withStyle(ChatFormatting.YELLOW)
            );
            return;
        }

        player.sendSystemMessage(
                Component.literal(
                        "Keep Inventory is enabled. No grave was created because your inventory "
                                + "and XP will be preserved when you respawn."
                ).withStyle(ChatFormatting.YELLOW)
        );
    }

    /**
     * The order is snapshot, record, persist, place, audit, then clear. An exception from
     * placement marks the record recovery-required and is rethrown to processConfirmedDeath before
     * any clearing happens.
     */
    private static void createGraveForDeath(
            ServerPlayer player,
            DamageSource damageSource
    ) {
        ServerLevel level = player.level();
        GraveSavedData savedData = GraveSavedData.get(level.getServer());

        /*
         * The complete inventory is copied before it is cleared. A death with no
         * items and no measurable XP is intentionally ignored so every player death
         * does not permanently create an empty grave block.
         */
        GraveInventory inventorySnapshot;

        // With item storage off, the record gets an empty GraveInventory, so only XP can make the
        // grave worth creating.
        if (GraveConfig.get().storage.storeItems) {
            inventorySnapshot = PlayerInventoryAdapter.snapshot(player);
        } else {
            inventorySnapshot = new GraveInventory();
        }

        // XP is read only when exact-experience storage is on; otherwise it is 0, which together
        // with an empty inventory skips the grave entirely.
        int exactExperience = GraveConfig.get().storage.storeExactExperience
                ? ExperienceCalculator.getExactTotalExperience(player)
                : 0;

        if (inventorySnapshot.isEmpty() && exactExperience <= 0) {
            KronentrollsGraves.LOGGER.info(
                    "No grave was created for {} because there were no storable items or XP.",
                    player.getGameProfile().name()
            );
            return;
        }

        // This block position becomes both the recorded death position and the centre for
        // placement. The dimension is stored as its identifier string, the same form that
        // findLevel in GraveProtectionHandler compares against.
        BlockPos deathBlockPosition = player.blockPosition();

        GravePosition deathPosition = new GravePosition(
                level.dimension().identifier().toString(),
                deathBlockPosition.getX(),
                deathBlockPosition.getY(),
                deathBlockPosition.getZ()
        );

        // A fresh random UUID identifies the grave, while nextGraveNumber supplies the per-owner
        // number shown as "#n" in the chat messages.
        GraveRecord grave = new GraveRecord(
                UUID.randomUUID(),
                savedData.nextGraveNumber(player.getUUID()),
                player.getUUID(),
                player.getGameProfile().name(),
                deathPosition,
                inventorySnapshot,
                exactExperience
        );

        configureTimes(grave);

        /*
         * The grave is persisted before it is placed, so the recorded death
         * position remains available if placement is interrupted.
         */
        savedData.addGrave(grave);

        // A limit of 0 or less disables the cap. Example: with a limit of 3 and three earlier
        // graves of this owner that still hold contents and have a physical position, the count is
        // 3. Since 3 >= 3 holds, the new grave stays virtual.
        int maximumPhysicalGraves = GraveConfig.get().storage.maximumGravesPerPlayer;

        // The new grave is already stored at this point, so it is filtered out by id to count only
        // the earlier graves.
        long currentPhysicalGraves = savedData.findByOwner(player.getUUID())
                .stream()
                .filter(
                        candidate -> !candidate.graveId().equals(
                                grave.graveId()))
                .filter(GraveRecord::hasRecoverableContents)
                .filter(GraveRecord::hasPhysicalPosition)
                .count();

        GravePlacementResult placementResult;

        try {
            if (
                    maximumPhysicalGraves > 0
                            && currentPhysicalGraves
                            >= maximumPhysicalGraves
            ) {
                // markVirtual changes the record after addGrave, so updateGrave has to write that
                // change back.
                grave.markVirtual();
                savedData.updateGrave(grave);

                // A failure result with 0 checked positions. In this method its German reason text
                // is used only in the audit entry's placement_reason field.
                placementResult = GravePlacementResult.failure(
                        0,
                        "Das Limit physischer Gräber wurde erreicht. "
                                + "Das Grab bleibt sicher virtuell gespeichert."
                );
            } else {
                placementResult = GravePlacementService.placeNearby(
                        level,
                        deathBlockPosition,
                        grave,
                        savedData
                );
            }
        } catch (RuntimeException exception) {
            // The record is flagged before the rethrow, and updateGrave runs only if the record is
            // still present in the saved data.
            grave.markRecoveryRequired();

            if (savedData.contains(grave.graveId())) {
                savedData.updateGrave(grave);
            }

            GraveAuditLogger.logGraveEvent(
                    "GRAVE_CREATION_FAILED",
                    player,
                    grave,
                    "FAILED",
                    "stage=placement error="
                            + exception.getClass().getSimpleName()
            );

            throw exception;
        }

        // A successful placement logs GRAVE_CREATED with SUCCESS. Any other outcome, including the
        // limit case, logs GRAVE_LEFT_VIRTUAL with RETAINED, plus the reason, the item and stack
        // counts and the XP.
        GraveAuditLogger.logGraveEvent(
                placementResult.successful()
                        ? "GRAVE_CREATED"
                        : "GRAVE_LEFT_VIRTUAL",
                player,
                grave,
                placementResult.successful()
                        ? "SUCCESS"
                        : "RETAINED",
                "cause=" + damageSource.getMsgId()
                        + " death_position=" + deathPosition.toReadableString()
                        + " placement_checks=" + placementResult.checkedPositions()
                        + " placement_reason=" + placementResult.failureReason()
                        + " items=" + inventorySnapshot.countAllItems()
                        + " stacks=" + inventorySnapshot.countNonEmptyStacks()
                        + " xp=" + exactExperience
                        + " physical_position=" + (grave.gravePosition() == null
                        ? "none"
                        : grave.gravePosition().toReadableString())
        );

        if (
                placementResult.successful()
                        && grave.gravePosition() != null
        ) {
            // The head is dropped only for a placed grave, at the position reported by the
            // placement result.
            GraveHeadDropService.dropPlayerHead(
                    player,
                    level,
                    placementResult.position(),
                    grave,
                    savedData
            );
        }

        /*
         * The GraveRecord is now persisted. Only after this point may the live
         * player's inventory and XP be cleared. This ordering prevents item loss
         * if grave creation fails.
         */
        if (
                GraveConfig.get().storage.storeItems
                        && GraveConfig.get().storage.suppressNormalDropsAfterSaving
        ) {
            // Clearing needs both item storage and drop suppression. With suppression off, this
            // method leaves the inventory untouched even though its snapshot is stored.
            PlayerInventoryAdapter.clear(player);
        }

        if (GraveConfig.get().storage.storeExactExperience) {
            // XP is cleared whenever it was stored, regardless of the item settings.
            ExperienceCalculator.clearExperience(player);
        }

        if (
                GraveConfig.get().compass.giveAutomatically
                        && placementResult.successful()
                        && grave.gravePosition() != null
        ) {
            // The compass is not given now but scheduled for after respawn, keyed by player and
            // grave id, and only for a grave with a physical position.
            GraveCompassService.scheduleCompassAfterRespawn(
                    player.getUUID(),
                    grave.graveId()
            );
        }

        player.sendSystemMessage(createDeathMessage(player, grave, placementResult));

        KronentrollsGraves.LOGGER.info(
                "Grave {} for player {} was created after death by {} "
                        + "with {} item stacks, {} items, and {} XP.",
                grave.graveId(),
                grave.ownerName(),
                damageSource.getMsgId(),
                inventorySnapshot.countNonEmptyStacks(),
                inventorySnapshot.countAllItems(),
                exactExperience
        );
    }

    /**
     * Both deadlines are absolute epoch seconds. Example: at epoch second 1000 with
     * expirationSeconds 3600, the expiration is set to 4600. A disabled feature or a value of 0 or
     * less leaves that time unset.
     */
    private static void configureTimes(GraveRecord grave) {
        GraveConfig.GraveExpiration config = GraveConfig.get().expiration;
        long currentTime = Instant.now().getEpochSecond();

        if (config.enabled && config.expirationSeconds > 0L) {
            grave.configureExpiration(currentTime + config.expirationSeconds);
        }

        if (
                config.publicAccessEnabled
                        && config.publicAccessAfterSeconds > 0L
        ) {
            grave.configurePublicAccessTime(
                    currentTime + config.publicAccessAfterSeconds
            );
        }
    }

    /**
     * Builds the chat line. A placed grave gets aqua, underlined coordinates that copy to the
     * clipboard on click; a virtual grave gets plain text naming the original death position.
     */
    private static Component createDeathMessage(
            ServerPlayer player,
            GraveRecord grave,
            GravePlacementResult placementResult
    ) {
        boolean german = isGerman(player);

        if (placementResult.successful() && grave.gravePosition() != null) {
            GravePosition position = grave.gravePosition();
            String hoverText = german
                    ? "Klicken, um die Koordinaten zu kopieren"
                    : "Click to copy the coordinates";

            // The displayed and copied forms differ: a grave at 10, 64, -5 reads "X: 10, Y: 64, Z:
            // -5" but copies as "10 64 -5".
            Component coordinates = Component.literal(
                            "X: " + position.x()
                                    + ", Y: " + position.y()
                                    + ", Z: " + position.z()
                    )
                    .withStyle(
                            style -> style
                                    .withColor(ChatFormatting.AQUA)
                                    .withUnderlined(true)
                                    .withClickEvent(
                                            new ClickEvent.CopyToClipboard(
                                                    position.x()
                                                            + " "
                                                            + position.y()
                                                            + " "
                                                            + position.z()
                                            )
                                    )
                                    .withHoverEvent(
                                            new HoverEvent.ShowText(
                                                    Component.literal(hoverText)
                                            )
                                    )
                    );

            String prefix = german
                    ? "Dein Grab #"
                    + grave.ownerGraveNumber()
                    + " wurde in "
                    + position.dimension()
                    + " bei "
                    : "Grave #"
                    + grave.ownerGraveNumber()
                    + " was created in "
                    + position.dimension()
                    + " at ";

            return Component.empty()
                    .append(prefix)
                    .append(coordinates)
                    .append(".");
        }

        // This fallback covers both a failed placement and a successful result that has no grave
        // position.
        if (german) {
            return Component.literal(
                    "Dein Grab #"
                            + grave.ownerGraveNumber()
                            + " wurde sicher virtuell gespeichert. "
                            + "Ursprünglicher Todesort: "
                            + grave.deathPosition().toReadableString()
                            + "."
            );
        }

        return Component.literal(
                "Grave #"
                        + grave.ownerGraveNumber()
                        + " was safely stored virtually. Original death position: "
                        + grave.deathPosition().toReadableString()
                        + "."
        );
    }

    /**
     * Called only from the catch block in processConfirmedDeath.
     */
    private static void sendInternalFailureMessage(ServerPlayer player) {
        if (isGerman(player)) {
            player.sendSystemMessage(
                    Component.literal(
                            "Dein Grab konnte wegen eines internen Fehlers nicht sicher erstellt werden. "
                                    + "Die Mod hat dein Inventar deshalb nicht entfernt."
                    ).withStyle(ChatFormatting.RED)
            );
            return;
        }

        player.sendSystemMessage(
                Component.literal(
                        "Your grave could not be created safely because of an internal error. "
                                + "The mod therefore did not remove your inventory."
                ).withStyle(ChatFormatting.RED)
        );
    }

    /**
     * Any language other than GERMAN falls through to the English texts.
     */
    private static boolean isGerman(ServerPlayer player) {
        return PlayerLanguageService.getLanguage(player)
                == GraveLanguage.GERMAN;
    }
}
