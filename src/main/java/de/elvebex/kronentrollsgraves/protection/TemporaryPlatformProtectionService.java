/*
 * Every 20 server ticks, while grave protection is enabled, walks all stored temporary platforms
 * and repairs them in place. A platform whose grave no longer exists is scheduled for removal
 * instead of repaired. For every other platform, each stored position in a loaded chunk that holds
 * air, a replaceable block, water or lava is set back to obsidian. Fire on or just above a
 * platform block is cleared when fire protection is on. Per-platform counts of restored, blocked
 * and extinguished positions are logged afterwards.
 */
package de.elvebex.kronentrollsgraves.protection;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.placement.StoredTemporaryPlatform;
import de.elvebex.kronentrollsgraves.placement.TemporaryPlatformSavedData;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class TemporaryPlatformProtectionService {
	private static final int CHECK_INTERVAL_TICKS = 20;

	// Notify neighbors and send the change to clients.
	private static final int BLOCK_UPDATE_FLAGS = 3;

	/**
	 * A single static countdown shared by every server tick. Starting at 20, the check runs on the
	 * 20th call and then resets, so it runs once every 20 ticks.
	 */
	private static int ticksUntilNextCheck = CHECK_INTERVAL_TICKS;

	private TemporaryPlatformProtectionService() {
	}

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(TemporaryPlatformProtectionService::onEndServerTick);

		KronentrollsGraves.LOGGER.info(
				"Persistent protection for temporary grave platforms was registered."
		);
	}

	private static void onEndServerTick(MinecraftServer server) {
		ticksUntilNextCheck--;

		if (ticksUntilNextCheck > 0) {
			return;
		}

		ticksUntilNextCheck = CHECK_INTERVAL_TICKS;

		// The countdown is reset before this flag is read, so while protection is off the next
		// check still waits a full interval.
		GraveConfig.GraveProtection protection = GraveConfig.get().protection;

		if (!protection.enabled) {
			return;
		}

		TemporaryPlatformSavedData platformSavedData =
				TemporaryPlatformSavedData.get(server);

		GraveSavedData graveSavedData =
				GraveSavedData.get(server);

		// Works on a copy because updatePlatform may be called during the loop, and the copy keeps
		// those updates from changing the list being walked.
		List<StoredTemporaryPlatform> platforms =
				new ArrayList<>(platformSavedData.allPlatforms());

		for (StoredTemporaryPlatform platform : platforms) {
			protectPlatform(
					server,
					platform,
					platformSavedData,
					graveSavedData
			);
		}
	}

	private static void protectPlatform(
			MinecraftServer server,
			StoredTemporaryPlatform platform,
			TemporaryPlatformSavedData platformSavedData,
			GraveSavedData graveSavedData
	) {
		// Platforms already waiting for removal are neither repaired nor cleared of fire.
		if (platform.removalPending()) {
			return;
		}

		if (!graveSavedData.contains(platform.graveId())) {
			platformSavedData.updatePlatform(
					platform.withRemovalScheduled(0L)
			);

			if (GraveConfig.get().debug.logProtectionDecisions) {
				KronentrollsGraves.LOGGER.info(
						"Orphaned platform {} was scheduled for removal because grave {} no longer exists.",
						platform.platformId(),
						platform.graveId()
				);
			}

			return;
		}

		ServerLevel level = findLevel(
				server,
				platform.dimension()
		);

		// No loaded level matches the stored dimension, so this platform is skipped until a later
		// pass.
		if (level == null) {
			return;
		}

		int restoredBlocks = 0;
		int blockedPositions = 0;
		int removedFireBlocks = 0;

		for (GravePosition storedPosition :
				platform.generatedBlocks()) {
			// Stored positions from another dimension than the platform's own are ignored.
			if (!storedPosition.dimension().equals(platform.dimension())) {
				continue;
			}

			BlockPos position = new BlockPos(
					storedPosition.x(),
					storedPosition.y(),
					storedPosition.z()
			);

			// Unloaded chunks are skipped rather than loaded, so repairs wait until the chunk is
			// loaded.
			if (!level.hasChunkAt(position)) {
				continue;
			}

			PlatformBlockResult result =
					protectPlatformBlock(level, position);

			switch (result) {
				case RESTORED -> restoredBlocks++;
				case BLOCKED -> blockedPositions++;
				// ALREADY_VALID needs no count.
				default -> {
				}
			}

			// Fire is checked at the block itself and one above it, even at positions reported as
			// BLOCKED.
			if (GraveConfig.get().protection.protectFromFire) {
				removedFireBlocks += removeFireAt(level, position);
				removedFireBlocks += removeFireAt(level, position.above());
			}
		}

		if (restoredBlocks > 0) {
			KronentrollsGraves.LOGGER.warn(
					"{} missing blocks of temporary platform {} for grave {} were restored automatically.",
					restoredBlocks,
					platform.platformId(),
					platform.graveId()
			);
		}

		if (blockedPositions > 0) {
			KronentrollsGraves.LOGGER.error(
					"{} positions of temporary platform {} for grave {} are blocked by foreign solid blocks. The foreign blocks were not overwritten.",
					blockedPositions,
					platform.platformId(),
					platform.graveId()
			);
		}

		if (removedFireBlocks > 0
				&& GraveConfig.get().debug.logProtectionDecisions) {
			KronentrollsGraves.LOGGER.info(
					"{} fire blocks were removed from platform {}.",
					removedFireBlocks,
					platform.platformId()
			);
		}
	}

	/**
	 * Only obsidian counts as intact. Air, replaceable blocks and fluids are overwritten. Foreign
	 * solid blocks, waterlogged ones too, are left alone and reported as BLOCKED.
	 */
	private static PlatformBlockResult protectPlatformBlock(
			ServerLevel level,
			BlockPos position
	) {
		BlockState currentState = level.getBlockState(position);

		if (currentState.is(Blocks.OBSIDIAN)) {
			return PlatformBlockResult.ALREADY_VALID;
		}

		boolean replaceable =
				currentState.isAir()
						|| currentState.canBeReplaced()
						|| currentState.is(Blocks.WATER)
						|| currentState.is(Blocks.LAVA);

		if (!replaceable) {
			return PlatformBlockResult.BLOCKED;
		}

		boolean restored = level.setBlock(
				position,
				Blocks.OBSIDIAN.defaultBlockState(),
				BLOCK_UPDATE_FLAGS
		);

		// A false return still counts as RESTORED when the position already holds obsidian
		// afterwards.
		if (!restored && !level.getBlockState(position).is(Blocks.OBSIDIAN)) {
			return PlatformBlockResult.BLOCKED;
		}

		return PlatformBlockResult.RESTORED;
	}

	/**
	 * Returns 1 when fire or soul fire was cleared, or when the spot is air afterwards despite a
	 * false setBlock result, and otherwise 0.
	 */
	private static int removeFireAt(
			ServerLevel level,
			BlockPos position
	) {
		BlockState state = level.getBlockState(position);

		if (!state.is(Blocks.FIRE)
				&& !state.is(Blocks.SOUL_FIRE)) {
			return 0;
		}

		boolean removed = level.setBlock(
				position,
				Blocks.AIR.defaultBlockState(),
				BLOCK_UPDATE_FLAGS
		);

		return removed || level.getBlockState(position).isAir()
				? 1
				: 0;
	}

	/**
	 * Linear search by identifier string over all server levels; returns null when none matches.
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

	private enum PlatformBlockResult {
		ALREADY_VALID,
		RESTORED,
		BLOCKED
	}
}
