/*
 * Keeps placed graves intact in two ways. Two Fabric player events stop players from starting to
 * break, or breaking, a grave block or the platform and support blocks tied to it. A server-tick
 * handler periodically repairs graves. Both event handlers run the same checks in the same order:
 * server side only, operator bypass, config switches, then lookup in GraveSavedData and
 * ProtectedGravePositionService. The tick handler processes emergency-platform removals every
 * tick. Once per PROTECTION_CHECK_INTERVAL_TICKS it walks every stored grave to put out fire,
 * migrate legacy carriers, restore a missing carrier and re-ensure the display. register wires all
 * three handlers.
 */
package de.elvebex.kronentrollsgraves.protection;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.appearance.GravestoneDisplayService;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.language.PlayerLanguageService;
import de.elvebex.kronentrollsgraves.permission.GravePermissions;
import de.elvebex.kronentrollsgraves.placement.GraveEmergencyPlatformService;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.util.Optional;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class GraveProtectionHandler {
    /**
     * Passed to setBlock; in Minecraft the value 3 combines neighbour updates (1) with sending the
     * change to clients (2).
     */
    private static final int BLOCK_UPDATE_FLAGS = 3;
    /**
     * Number of server ticks between full grave scans.
     */
    private static final int PROTECTION_CHECK_INTERVAL_TICKS = 20;

    /**
     * Countdown carried across ticks. Being static, it is a single counter for the whole server
     * process, not one per world.
     */
    private static int ticksUntilNextProtectionCheck =
            PROTECTION_CHECK_INTERVAL_TICKS;

    private GraveProtectionHandler() {
    }

    public static void register() {
        registerAttackProtection();
        registerBreakProtection();
        registerAutomaticRecovery();

        KronentrollsGraves.LOGGER.info(
                "Grave protection system was registered."
        );
    }

    private static void registerAttackProtection() {
        // Runs when a player starts hitting a block, before any mining progress.
        AttackBlockCallback.EVENT.register(
                (player, level, hand, position, direction) -> {
                    if (!(level instanceof ServerLevel serverLevel)) {
                        return InteractionResult.PASS;
                    }

                    // The bypass is checked before the protection switches. A permitted operator
                    // therefore passes even with protection on, and no grave lookup is done for
                    // them.
                    if (
                            player instanceof ServerPlayer serverPlayer
                                    && GraveConfig.get()
                                    .access
                                    .operatorsBypassProtection
                                    && GravePermissions.mayBypassAccess(
                                    serverPlayer
                            )
                    ) {
                        return InteractionResult.PASS;
                    }

                    if (
                            !GraveConfig.get().protection.enabled
                                    || !GraveConfig.get().protection.protectFromPlayers
                    ) {
                        return InteractionResult.PASS;
                    }

                    GraveSavedData savedData =
                            GraveSavedData.get(serverLevel.getServer());

                    // A position counts as protected when a grave record sits there or when it is
                    // a platform or support block known to ProtectedGravePositionService. All
                    // three are evaluated before deciding.
                    Optional<GraveRecord> grave =
                            savedData.findAt(serverLevel, position);

                    boolean platformBlock =
                            ProtectedGravePositionService.isProtectedPlatformBlock(
                                    serverLevel,
                                    position
                            );

                    boolean supportBlock =
                            ProtectedGravePositionService.isProtectedSupportBlock(
                                    serverLevel,
                                    position
                            );

                    if (
                            grave.isEmpty()
                                    && !platformBlock
                                    && !supportBlock
                    ) {
                        return InteractionResult.PASS;
                    }

                    /*
                     * Returning FAIL cancels the attack so that block breaking
                     * does not start.
                     */
                    if (player instanceof ServerPlayer serverPlayer) {
                        serverPlayer.sendSystemMessage(
                                PlayerLanguageService.message(
                                        serverPlayer,
                                        "protection.attack_blocked"
                                )
                        );
                    }

                    return InteractionResult.FAIL;
                }
        );
    }

    private static void registerBreakProtection() {
        // Repeats the attack handler's checks at the moment a block is actually broken; here true
        // lets the break go ahead.
        PlayerBlockBreakEvents.BEFORE.register(
                (level, player, position, state, blockEntity) -> {
                    if (!(level instanceof ServerLevel serverLevel)) {
                        return true;
                    }

                    if (
                            player instanceof ServerPlayer serverPlayer
                                    && GraveConfig.get()
                                    .access
                                    .operatorsBypassProtection
                                    && GravePermissions.mayBypassAccess(
                                    serverPlayer
                            )
                    ) {
                        return true;
                    }

                    if (
                            !GraveConfig.get().protection.enabled
                                    || !GraveConfig.get().protection.protectFromPlayers
                    ) {
                        return true;
                    }

                    GraveSavedData savedData =
                            GraveSavedData.get(serverLevel.getServer());

                    Optional<GraveRecord> grave =
                            savedData.findAt(serverLevel, position);

                    boolean platformBlock =
                            ProtectedGravePositionService.isProtectedPlatformBlock(
                                    serverLevel,
                                    position
                            );

                    boolean supportBlock =
                            ProtectedGravePositionService.isProtectedSupportBlock(
                                    serverLevel,
                                    position
                            );

                    if (
                            grave.isEmpty()
                                    && !platformBlock
                                    && !supportBlock
                    ) {
                        return true;
                    }

                    if (player instanceof ServerPlayer serverPlayer) {
                        serverPlayer.sendSystemMessage(
                                PlayerLanguageService.message(
                                        serverPlayer,
                                        "protection.break_blocked"
                                )
                        );
                    }

                    /*
                     * false cancels the block break.
                     */
                    return false;
                }
        );
    }

    /**
     * Attaches onEndServerTick to the end of every server tick.
     */
    private static void registerAutomaticRecovery() {
        ServerTickEvents.END_SERVER_TICK.register(
                GraveProtectionHandler::onEndServerTick
        );
    }

    private static void onEndServerTick(MinecraftServer server) {
        /*
         * Pending removals of temporary emergency platforms are processed on
         * every tick.
         */
        GraveEmergencyPlatformService.processPendingRemovals(server);

        // Emergency-platform removals sit before the countdown, so only the scan is throttled.
        // Example: starting at 20, the counter reaches 0 on the 20th call; the scan runs and the
        // counter resets to 20, so scans occur every 20 ticks.
        ticksUntilNextProtectionCheck--;

        /*
         * A full protection scan is only performed once every
         * PROTECTION_CHECK_INTERVAL_TICKS ticks instead of on every tick.
         */
        if (ticksUntilNextProtectionCheck > 0) {
            return;
        }

        ticksUntilNextProtectionCheck =
                PROTECTION_CHECK_INTERVAL_TICKS;

        // The counter is already reset here, so with protection off the cadence continues without
        // scanning.
        if (!GraveConfig.get().protection.enabled) {
            return;
        }

        GraveSavedData savedData =
                GraveSavedData.get(server);

        for (GraveRecord grave : savedData.allGraves()) {
            protectPhysicalGrave(
                    server,
                    grave,
                    savedData
            );
        }
    }

    /**
     * Repairs one grave in a fixed order: eligibility checks, dimension lookup, chunk check, fire
     * removal, carrier migration or restore, then the display.
     */
    private static void protectPhysicalGrave(
            MinecraftServer server,
            GraveRecord grave,
            GraveSavedData savedData
    ) {
        if (!grave.hasPhysicalPosition()) {
            return;
        }

        /*
         * Graves without recoverable contents need no protection.
         */
        if (!grave.hasRecoverableContents()) {
            return;
        }

        GravePosition gravePosition =
                grave.gravePosition();

        // A grave that reports a physical position but has no stored position is flagged
        // recovery-required and saved, and no block is touched.
        if (gravePosition == null) {
            grave.markRecoveryRequired();
            savedData.updateGrave(grave);
            return;
        }

        ServerLevel level =
                findLevel(
                        server,
                        gravePosition.dimension()
                );

        // A dimension string matching no server level also flags the grave and logs a warning,
        // again without touching any block.
        if (level == null) {
            grave.markRecoveryRequired();
            savedData.updateGrave(grave);

            KronentrollsGraves.LOGGER.warn(
                    "Dimension {} for grave {} is currently unavailable.",
                    gravePosition.dimension(),
                    grave.graveId()
            );
            return;
        }

        BlockPos blockPosition = new BlockPos(
                gravePosition.x(),
                gravePosition.y(),
                gravePosition.z()
        );

        /*
         * Without a loaded chunk, the server cannot safely observe or modify the
         * block. Unloaded chunks are skipped and not forcibly loaded.
         */
        if (!level.hasChunkAt(blockPosition)) {
            return;
        }

        // Fire is cleared before the carrier check, even when the carrier later turns out to be
        // blocked.
        extinguishNearbyFire(
                level,
                blockPosition
        );

        BlockState currentState =
                level.getBlockState(blockPosition);

        /*
         * A legacy grave barrel at the grave position is replaced by the new
         * gravestone carrier. The grave's contents remain in the stored
         * GraveRecord.
         */
        if (GravestoneDisplayService.isLegacyCarrierBlock(currentState)) {
            migrateLegacyGraveBlock(
                    level,
                    blockPosition,
                    grave
            );
        }

        /*
         * The carrier block is restored first; the display is only ensured
         * while a carrier block is present.
         */
        else if (
                !GravestoneDisplayService.isCarrierBlock(
                        currentState
                )
        ) {
            restoreGraveBlock(
                    level,
                    blockPosition,
                    grave
            );
        }

        // The state is read again because migration or restore may have changed it; if neither
        // produced a carrier, no display is ensured.
        BlockState postRecoveryState =
                level.getBlockState(blockPosition);

        if (
                GravestoneDisplayService.isCarrierBlock(
                        postRecoveryState
                )
        ) {
            GravestoneDisplayService.ensureDisplay(
                    level,
                    grave
            );
        }
    }

    /**
     * Replaces a legacy carrier in place with the current carrier block. If that fails, the legacy
     * block and the record stay as they are and only an error is logged.
     */
    private static void migrateLegacyGraveBlock(
            ServerLevel level,
            BlockPos blockPosition,
            GraveRecord grave
    ) {
        boolean migrated =
                GravestoneDisplayService.placeCarrierBlock(
                        level,
                        blockPosition
                );

        if (!migrated) {
            KronentrollsGraves.LOGGER.error(
                    "The old barrel for grave {} at {} could not be migrated to the new gravestone. The grave remains in the stored record.",
                    grave.graveId(),
                    blockPosition
            );
            return;
        }

        GravestoneDisplayService.ensureDisplay(
                level,
                grave
        );

        KronentrollsGraves.LOGGER.info(
                "The old barrel for grave {} at {} was successfully migrated to the new gravestone.",
                grave.graveId(),
                blockPosition
        );
    }

    /**
     * Does nothing when fire protection is off. Otherwise it scans a box reaching 2 blocks out
     * horizontally and from 1 below to 2 above the grave, 5 × 4 × 5 = 100 positions, and turns
     * each fire or soul fire block into air.
     */
    private static void extinguishNearbyFire(
            ServerLevel level,
            BlockPos gravePosition
    ) {
        if (
                !GraveConfig.get().protection.protectFromFire
        ) {
            return;
        }

        int horizontalRadius = 2;

        for (
                int xOffset = -horizontalRadius;
                xOffset <= horizontalRadius;
                xOffset++
        ) {
            for (
                    int yOffset = -1;
                    yOffset <= 2;
                    yOffset++
            ) {
                for (
                        int zOffset = -horizontalRadius;
                        zOffset <= horizontalRadius;
                        zOffset++
                ) {
                    BlockPos checkedPosition = gravePosition.offset(
                            xOffset,
                            yOffset,
                            zOffset
                    );

                    BlockState state =
                            level.getBlockState(checkedPosition);

                    if (
                            state.is(Blocks.FIRE)
                                    || state.is(Blocks.SOUL_FIRE)
                    ) {
                        level.setBlock(
                                checkedPosition,
                                Blocks.AIR.defaultBlockState(),
                                BLOCK_UPDATE_FLAGS
                        );
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the carrier block was placed. A block that is neither replaceable nor
     * any grave carrier is left in place and the method returns false, so the next scan meets the
     * same check again.
     */
    private static boolean restoreGraveBlock(
            ServerLevel level,
            BlockPos blockPosition,
            GraveRecord grave
    ) {
        BlockState currentState =
                level.getBlockState(blockPosition);

        // Air, replaceable blocks and fluid blocks may be overwritten, but not a waterlogged
        // foreign block.
        boolean replaceable = currentState.isAir()
                || currentState.canBeReplaced()
                || currentState.is(Blocks.WATER)
                || currentState.is(Blocks.LAVA);

        if (
                !replaceable
                        && !GravestoneDisplayService.isAnyGraveCarrier(
                        currentState
                )
        ) {
            KronentrollsGraves.LOGGER.error(
                    "The gravestone for grave {} at {} is blocked by a foreign solid block. The foreign block was not overwritten.",
                    grave.graveId(),
                    blockPosition
            );

            return false;
        }

        boolean restored =
                GravestoneDisplayService.placeCarrierBlock(
                        level,
                        blockPosition
                );

        if (restored) {
            KronentrollsGraves.LOGGER.warn(
                    "The missing or replaced gravestone for grave {} at {} was restored automatically.",
                    grave.graveId(),
                    blockPosition
            );

            GravestoneDisplayService.ensureDisplay(
                    level,
                    grave
            );
        } else {
            KronentrollsGraves.LOGGER.error(
                    "The gravestone for grave {} at {} could not be restored automatically.",
                    grave.graveId(),
                    blockPosition
            );
        }

        return restored;
    }

    /**
     * Searches all loaded server levels by identifier string. It returns null when none matches,
     * and the caller treats that as an unavailable dimension.
     */
    private static ServerLevel findLevel(
            MinecraftServer server,
            String dimensionId
    ) {
        for (ServerLevel level : server.getAllLevels()) {
            String currentDimension =
                    level.dimension()
                            .identifier()
                            .toString();

            if (currentDimension.equals(dimensionId)) {
                return level;
            }
        }

        return null;
    }
}
