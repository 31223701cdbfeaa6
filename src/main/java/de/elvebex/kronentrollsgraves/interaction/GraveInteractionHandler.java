/*
 * Handles right-clicks on grave blocks on the server. A main-hand use on a position that the saved
 * grave data knows about leads to one of four outcomes: the normal grave menu, a quick full
 * restore, a permission-gated bypass menu, or an access-request prompt. register hooks one
 * callback into the block-use event and delegates the sneak-click restore to restoreEverything.
 * That method reports the outcome in the player's language and, only when the grave ended up
 * empty, removes the block, its displays, the saved record, pending requests and any temporary
 * platform.
 */
package de.elvebex.kronentrollsgraves.interaction;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.access.GraveAccessRequestService;
import de.elvebex.kronentrollsgraves.appearance.GravestoneDisplayService;
import de.elvebex.kronentrollsgraves.audit.GraveAuditLogger;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.language.GraveLanguage;
import de.elvebex.kronentrollsgraves.language.PlayerLanguageService;
import de.elvebex.kronentrollsgraves.menu.GraveMenuProvider;
import de.elvebex.kronentrollsgraves.permission.GravePermissions;
import de.elvebex.kronentrollsgraves.placement.GraveEmergencyPlatformService;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;
import de.elvebex.kronentrollsgraves.transfer.GraveRestorationService;

import java.util.Optional;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;

public final class GraveInteractionHandler {

    private GraveInteractionHandler() {
    }

    public static void register() {
        // Returning PASS lets other handlers and normal block use run; every SUCCESS consumes the
        // click once a grave was found, so the grave block's own use behaviour does not also run.
        UseBlockCallback.EVENT.register((player, level, hand, hitResult) -> {
            if (!(level instanceof ServerLevel serverLevel)) {
                return InteractionResult.PASS;
            }

            if (!(player instanceof ServerPlayer serverPlayer)) {
                return InteractionResult.PASS;
            }

            if (serverPlayer.isSpectator()) {
                return InteractionResult.PASS;
            }

            // The event fires once per hand, so without this filter one click could open the menu
            // or run the restore twice.
            if (hand != InteractionHand.MAIN_HAND) {
                return InteractionResult.PASS;
            }

            GraveSavedData savedData = GraveSavedData.get(serverLevel.getServer());
            BlockPos clickedPosition = hitResult.getBlockPos();
            Optional<GraveRecord> optionalGrave = savedData.findAt(serverLevel, clickedPosition);

            if (optionalGrave.isEmpty()) {
                return InteractionResult.PASS;
            }

            GraveRecord grave = optionalGrave.get();
            boolean normalAccess = grave.canPlayerAccess(serverPlayer.getUUID());
            boolean mayInspect = GravePermissions.mayInspect(serverPlayer);

            // A sneaking player with inspect permission gets the menu in bypass mode (last
            // argument true) and the bypass is audited. Everyone else without normal access,
            // including permitted players who are not sneaking, is logged as denied and offered an
            // access request.
            if (!normalAccess) {
                if (mayInspect && serverPlayer.isShiftKeyDown()) {
                    GraveAuditLogger.logBypassAccess(serverPlayer, grave);
                    serverPlayer.openMenu(new GraveMenuProvider(
                            serverPlayer,
                            serverLevel,
                            clickedPosition,
                            grave,
                            savedData,
                            true
                    ));
                    return InteractionResult.SUCCESS;
                }

                GraveAuditLogger.logGraveEvent(
                        "ACCESS_DENIED",
                        serverPlayer,
                        grave,
                        "DENIED",
                        "normal_access=false inspect=" + mayInspect
                );
                GraveAccessRequestService.showRequestConfirmation(serverPlayer, grave);
                return InteractionResult.SUCCESS;
            }

            // Sneaking with normal access skips the menu and moves all contents at once.
            if (serverPlayer.isShiftKeyDown()) {
                restoreEverything(serverPlayer, serverLevel, clickedPosition, grave, savedData);
                return InteractionResult.SUCCESS;
            }

            serverPlayer.openMenu(new GraveMenuProvider(
                    serverPlayer,
                    serverLevel,
                    clickedPosition,
                    grave,
                    savedData,
                    false
            ));

            return InteractionResult.SUCCESS;
        });

        KronentrollsGraves.LOGGER.info("Grave interactions registered.");
    }

    /**
     * The restore service does the actual transfer; this method only turns its result into a
     * message and, when the grave is emptied, into cleanup.
     */
    private static void restoreEverything(
            ServerPlayer player,
            ServerLevel level,
            BlockPos graveBlockPosition,
            GraveRecord grave,
            GraveSavedData savedData
    ) {
        GraveRestorationService.GraveRestorationResult result = GraveRestorationService.restoreEverything(
                player,
                grave,
                savedData
        );

        int transferred = result.itemResult().transferredItemCount();
        int remaining = result.itemResult().remainingItemCount();
        int restoredXp = result.restoredExperiencePoints();
        String resultKey;
        Object[] resultArguments;

        // The checks run in order, so an emptied grave always reports completion. Otherwise, 5
        // items and 0 XP moved with 3 left gives partial {5, 0, 3}. Nothing moved with 3 left
        // gives no_space {3}. Nothing moved and nothing left gives nothing.
        if (result.graveEmpty()) {
            resultKey = "menu.restore.complete";
            resultArguments = new Object[]{transferred, restoredXp};
        } else if (transferred > 0 || restoredXp > 0) {
            resultKey = "menu.restore.partial";
            resultArguments = new Object[]{transferred, restoredXp, remaining};
        } else if (remaining > 0) {
            resultKey = "menu.restore.no_space";
            resultArguments = new Object[]{remaining};
        } else {
            resultKey = "menu.restore.nothing";
            resultArguments = new Object[0];
        }

        player.sendSystemMessage(PlayerLanguageService.message(player, resultKey, resultArguments));

        // Cleanup requires both that something moved in this call and that the grave is now empty,
        // so an already-empty grave that restored nothing keeps its block and record.
        if (!result.restoredAnything() || !result.graveEmpty()) {
            return;
        }

        boolean blockRemoved = level.removeBlock(graveBlockPosition, false);

        // If the block could not be removed, the record stays and is flagged and persisted as
        // needing recovery instead of being deleted while a block still stands.
        if (!blockRemoved) {
            grave.markRecoveryRequired();
            savedData.updateGrave(grave);
            return;
        }

        GravestoneDisplayService.removeDisplaysNear(level, graveBlockPosition, grave.graveId());
        // When the saved data reports no removal, requests, platform, audit event and success
        // message are all skipped, although the displays were already cleared.
        if (!savedData.removeGrave(grave.graveId())) {
            return;
        }

        GraveAccessRequestService.removeRequestsForGrave(grave.graveId());
        GraveEmergencyPlatformService.removeTemporaryPlatformIfPresent(level, graveBlockPosition);
        GraveAuditLogger.logGraveEvent(
                "GRAVE_REMOVED",
                player,
                grave,
                "SUCCESS",
                "reason=quick_restore"
        );
        String successMessage;
        // This text is chosen inline rather than through a translation key; every language other
        // than German gets the English sentence.
        if (PlayerLanguageService.getLanguage(player) == GraveLanguage.GERMAN) {
            successMessage = "Alle Inhalte wurden wiederhergestellt. Das leere Grab wurde entfernt.";
        } else {
            successMessage = "All contents were restored. The empty grave was removed.";
        }

        player.sendSystemMessage(Component.literal(successMessage));
    }
}
