/*
 * Guards the area around graves with recoverable contents against player block placement and lava,
 * and resynchronises the client after a rejected placement. Both block checks read the
 * nearby-placement config and then search the saved graves for one whose box around the target
 * contains it. The solid-block check first reads the enabled flag and the operator bypass, then
 * the missing-support exception, then the box search. The lava check has its own config switch and
 * also accepts a null player; when it blocks, a message and a log line go out only if there is a
 * player.
 */
package de.elvebex.kronentrollsgraves.protection;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.language.PlayerLanguageService;
import de.elvebex.kronentrollsgraves.permission.GravePermissions;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;

public final class NearbyPlacementProtectionService {
	private NearbyPlacementProtectionService() {
	}

	/**
	 * Only writes a log line; no listener is attached here.
	 */
	public static void register() {
		KronentrollsGraves.LOGGER.info("Real block placement and fluid protection around graves was registered.");
	}

	/**
	 * Returns true only when placement must be cancelled, and it messages the player before
	 * returning. Example: a grave at (10, 64, 10) with air at (10, 63, 10) lets the player place
	 * there, even though that spot is inside the protected box.
	 */
	public static boolean shouldBlockSolidPlacement(ServerLevel level, ServerPlayer player, BlockPos target) {
		if (!isProtectionEnabled(player) || target == null) {
			return false;
		}

		// The block directly below a grave may be placed to restore missing support.
		if (isMissingSupportPosition(level, target)) {
			return false;
		}

		GraveRecord nearbyGrave = findNearbyGrave(level, target);

		if (nearbyGrave == null) {
			return false;
		}

		notifyBlocked(player, target, nearbyGrave, "solid_block");

		return true;
	}

	/**
	 * A null player skips the bypass check and the message, but the lava is still blocked when a
	 * grave is in range.
	 */
	public static boolean shouldBlockLava(ServerLevel level, ServerPlayer player, BlockPos target) {
		GraveConfig.NearbyPlacementProtection protection = GraveConfig.get().nearbyPlacementProtection;

		if (!protection.enabled || protection.allowLava || target == null) {
			return false;
		}

		if (player != null && protection.operatorsBypass && GravePermissions.mayBypassAccess(player)) {
			return false;
		}

		GraveRecord nearbyGrave = findNearbyGrave(level, target);

		if (nearbyGrave == null) {
			return false;
		}

		if (player != null) {
			notifyBlocked(player, target, nearbyGrave, "lava");
		}

		return true;
	}

	/**
	 * Ignores the enabled flag and the bypass, so it reports only whether the position falls
	 * inside some grave's box.
	 */
	public static boolean isInsideProtectedGraveArea(ServerLevel level, BlockPos target) {
		return target != null
				&& findNearbyGrave(level, target) != null;
	}

	/**
	 * True only for the currently-air block exactly one below a grave that has a physical position
	 * and recoverable contents in this dimension. Dimensions are compared as identifier strings.
	 */
	public static boolean isMissingSupportPosition(ServerLevel level, BlockPos target) {
		if (level == null || target == null || !level.getBlockState(target).isAir()) {
			return false;
		}

		return GraveSavedData.get(level.getServer())
				.allGraves()
				.stream()
				.filter(GraveRecord::hasPhysicalPosition)
				.filter(GraveRecord::hasRecoverableContents)
				.map(GraveRecord::gravePosition)
				.filter(position -> position != null)
				.filter(position -> position.dimension().equals(level.dimension().identifier().toString()))
				.anyMatch(position -> target.getX() == position.x()
						&& target.getY() == position.y() - 1
						&& target.getZ() == position.z());
	}

	/**
	 * False when protection is off, or when operators may bypass and this player holds the bypass
	 * permission. A null player never bypasses.
	 */
	private static boolean isProtectionEnabled(ServerPlayer player) {
		GraveConfig.NearbyPlacementProtection protection = GraveConfig.get().nearbyPlacementProtection;

		if (!protection.enabled) {
			return false;
		}

		return !protection.operatorsBypass
				|| player == null
				|| !GravePermissions.mayBypassAccess(player);
	}

	/**
	 * Returns the first matching grave in the order allGraves yields them, or null. The box is
	 * measured on each axis separately. Example: with horizontal 2 and vertical 1, a grave at (0,
	 * 64, 0) covers (2, 65, -2) but not (3, 64, 0).
	 */
	private static GraveRecord findNearbyGrave(ServerLevel level, BlockPos target) {
		if (level == null || target == null) {
			return null;
		}

		GraveConfig.NearbyPlacementProtection protection = GraveConfig.get().nearbyPlacementProtection;

		String dimension = level.dimension().identifier().toString();
		// Negative configured radii are clamped to 0, which shrinks the box to the grave's own
		// position on that axis.
		int horizontal = Math.max(0, protection.horizontalRadius);
		int vertical = Math.max(0, protection.verticalRadius);

		for (GraveRecord grave : GraveSavedData.get(level.getServer()).allGraves()) {
			GravePosition position = grave.gravePosition();

			if (position == null
					|| !grave.hasRecoverableContents()
					|| !dimension.equals(position.dimension())) {
				continue;
			}

			boolean insideRadius =
					Math.abs(target.getX() - position.x()) <= horizontal
							&& Math.abs(target.getZ() - position.z()) <= horizontal
							&& Math.abs(target.getY() - position.y()) <= vertical;

			if (insideRadius) {
				return grave;
			}
		}

		return null;
	}

	/**
	 * Any null argument makes this a no-op.
	 */
	public static void synchronizeRejectedPlacement(
			ServerLevel level,
			ServerPlayer player,
			BlockPos target,
			InteractionHand hand
	) {
		if (level == null || player == null || target == null || hand == null) {
			return;
		}

		// The client may already show its predicted block; resending the real state of the target
		// and its six neighbours removes it.
		player.connection.send(new ClientboundBlockUpdatePacket(level, target));

		for (Direction direction : Direction.values()) {
			BlockPos neighbor = target.relative(direction);
			player.connection.send(new ClientboundBlockUpdatePacket(level, neighbor));
		}

		// The held slot and the full menu state are resent too, so the client again shows the true
		// item count after the use that was refused.
		Inventory inventory = player.getInventory();
		inventory.setChanged();

		int inventorySlot = hand == InteractionHand.OFF_HAND
				? Inventory.SLOT_OFFHAND
				: inventory.getSelectedSlot();

		player.connection.send(inventory.createInventoryUpdatePacket(inventorySlot));

		player.inventoryMenu.broadcastFullState();

		if (player.containerMenu != player.inventoryMenu) {
			player.containerMenu.broadcastFullState();
		}
	}

	private static void notifyBlocked(
			ServerPlayer player,
			BlockPos target,
			GraveRecord grave,
			String actionId
	) {
		// Any actionId other than "lava" falls back to the solid-block message key.
		player.sendSystemMessage(PlayerLanguageService.message(
				player,
				actionId.equals("lava")
						? "protection.lava_placement_blocked"
						: "protection.solid_placement_blocked"
		));

		KronentrollsGraves.LOGGER.info(
				"Placement of {} by {} at {} near grave {} was blocked.",
				actionId,
				player.getGameProfile().name(),
				target,
				grave.graveId()
		);
	}
}
