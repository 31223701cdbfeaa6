/*
 * Places a grave's gravestone near a death position and keeps the stored grave record in step with
 * each outcome. Lava and void deaths go straight to the emergency platform service. Any other
 * death first gets a radius search, then a platform fallback if platforms are enabled. A found
 * position is re-checked for reservation and replaceability before the carrier block is set. The
 * record is saved with the position, and a new platform is registered for tracked removal. Each
 * failure saves the grave as virtual, or as recovery-required if block placement fails, and
 * removes obsidian built by this call.
 */
package de.elvebex.kronentrollsgraves.placement;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.appearance.GravestoneDisplayService;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Führt die sichere Grabplatzierung für ein registriertes Grab durch.
 */
public final class GravePlacementService {

	/**
	 * Value 3 notifies neighbours and syncs clients, as in the platform service.
	 */
	private static final int BLOCK_UPDATE_FLAGS = 3;

	private GravePlacementService() {
	}

	/**
	 * Versucht, den Grabstein des Grabs nahe der Todesposition zu platzieren.
	 *
	 * @param level Welt der Todesposition.
	 * @param origin Todesposition.
	 * @param grave Zu bearbeitendes Grab.
	 * @param savedData Persistente Graveverwaltung zur Reservierungsprüfung.
	 * @return Erfolgreiche Platzierung oder Fehlgrund.
	 */
	public static GravePlacementResult placeNearby(
			ServerLevel level,
			BlockPos origin,
			GraveRecord grave,
			GraveSavedData savedData
	) {
		Objects.requireNonNull(level, "Die Welt darf nicht null sein.");
		Objects.requireNonNull(origin, "Die Ausgangsposition darf nicht null sein.");
		Objects.requireNonNull(grave, "Das Grab darf nicht null sein.");
		Objects.requireNonNull(savedData, "Die Saved Data darf nicht null sein.");

		GraveConfig.GravePlacement config = GraveConfig.get().placement;

		// The attempt is recorded before branching, so placementAttempts() below already includes
		// it. The first call gets 1 and uses the initial radii; the second gets 2 and uses the
		// expanded radii.
		grave.markSearchingForPosition();
		grave.recordPlacementAttempt();
		savedData.updateGrave(grave);

		GravePlacementResult placementResult;
		boolean emergencyPlatformCreated = false;
		// Each rescue flag only decides whether the death is routed here. createEmergencyPlatform
		// still fails on its own when createVoidPlatform is off, so the grave then becomes virtual
		// without the normal search.
		boolean lavaDeath = config.rescueFromLava
				&& GraveEmergencyPlatformService.isLavaDeath(level, origin);
		boolean voidDeath = config.rescueFromVoid
				&& GraveEmergencyPlatformService.isVoidLikePosition(level, origin);

		if (lavaDeath || voidDeath) {
			placementResult = GraveEmergencyPlatformService.createEmergencyPlatform(
					level,
					origin,
					0,
					savedData
			);

			// Remembers whether this call put obsidian in the world, so later failures can roll it
			// back.
			emergencyPlatformCreated = placementResult.successful();
		} else {
			boolean expandedSearch = grave.placementAttempts() > 1;

			int horizontalRadius = expandedSearch
					? config.expandedHorizontalSearchRadius
					: config.initialHorizontalSearchRadius;

			int verticalRadius = expandedSearch
					? config.expandedVerticalSearchRadius
					: config.initialVerticalSearchRadius;

			// The per-tick limit is clamped to at least 1, so a config value of 0 or less cannot
			// disable the search.
			placementResult = GravePositionSearcher.findNearbySafePosition(
					level,
					origin,
					horizontalRadius,
					verticalRadius,
					Math.max(1, config.maximumPlacementAttemptsPerTick)
			);

			// The searcher gets no saved data, so reservation is checked here. A reserved hit
			// becomes a failure that keeps its checked count, which lets the platform fallback
			// still run.
			if (
					placementResult.successful()
							&& savedData.findAt(level, placementResult.position()).isPresent()
			) {
				placementResult = GravePlacementResult.failure(
						placementResult.checkedPositions(),
						"Die gefundene Position gehört bereits zu einem anderen Grab."
				);
			}

			if (!placementResult.successful() && config.createVoidPlatform) {
				// Passes the searcher's checked count on, so the final result reports both
				// searches together.
				placementResult = GraveEmergencyPlatformService.createEmergencyPlatform(
						level,
						origin,
						placementResult.checkedPositions(),
						savedData
				);

				emergencyPlatformCreated = placementResult.successful();
			}
		}

		if (!placementResult.successful()) {
			grave.markVirtual();
			savedData.updateGrave(grave);

			return placementResult;
		}

		BlockPos gravePosition = placementResult.position();

		// A platform built in this call sits directly under gravePosition, so it is rolled back
		// before returning.
		if (savedData.findAt(level, gravePosition).isPresent()) {
			if (emergencyPlatformCreated) {
				removeUnregisteredEmergencyPlatform(level, gravePosition);
			}

			grave.markVirtual();
			savedData.updateGrave(grave);

			return GravePlacementResult.failure(
					placementResult.checkedPositions(),
					"An der ausgewählten Position existiert bereits ein anderes Grab."
			);
		}

		BlockState existingState = level.getBlockState(gravePosition);

		// Air and replaceable states pass; any other block would be overwritten by the carrier
		// block, so placement stops.
		if (!existingState.isAir() && !existingState.canBeReplaced()) {
			if (emergencyPlatformCreated) {
				removeUnregisteredEmergencyPlatform(level, gravePosition);
			}

			grave.markVirtual();
			savedData.updateGrave(grave);

			return GravePlacementResult.failure(
					placementResult.checkedPositions(),
					"Der Grabstein würde einen vorhandenen Block ersetzen."
			);
		}

		boolean placed = GravestoneDisplayService.placeCarrierBlock(level, gravePosition);

		if (!placed) {
			if (emergencyPlatformCreated) {
				removeUnregisteredEmergencyPlatform(level, gravePosition);
			}

			// Marked recovery-required, not virtual, because a usable position existed but setting
			// the block was refused.
			grave.markRecoveryRequired();
			savedData.updateGrave(grave);

			return GravePlacementResult.failure(
					placementResult.checkedPositions(),
					"Minecraft hat das Setzen des Grabsteins abgelehnt."
			);
		}

		GravePosition storedPosition = new GravePosition(
				level.dimension().identifier().toString(),
				gravePosition.getX(),
				gravePosition.getY(),
				gravePosition.getZ()
		);

		// The position is saved before the display and platform registration, so the record
		// already points to the placed block.
		grave.markPhysicallyPlaced(storedPosition);
		savedData.updateGrave(grave);

		GravestoneDisplayService.ensureDisplay(level, grave);

		if (emergencyPlatformCreated) {
			boolean platformRegistered = TemporaryPlatformTrackingService.registerNewPlatform(
					level,
					grave,
					gravePosition
			);

			// A failed registration leaves the platform in place, and the grave is still reported
			// as placed.
			if (!platformRegistered) {
				KronentrollsGraves.LOGGER.error(
						"Das Grab {} wurde bei {} platziert, aber seine temporäre Plattform "
								+ "konnte nicht dauerhaft registriert werden. Die Plattform "
								+ "wird aus Sicherheitsgründen nicht automatisch entfernt.",
						grave.graveId(),
						gravePosition
				);
			}
		}

		return GravePlacementResult.success(gravePosition, placementResult.checkedPositions());
	}

	/**
	 * Entfernt die Obsidianblöcke einer vom aktuellen Grabversuch erzeugten, noch nicht
	 * registrierten Plattform unterhalb der Grabposition.
	 */
	private static void removeUnregisteredEmergencyPlatform(
			ServerLevel level,
			BlockPos gravePosition
	) {
		// The size comes from the current config, and the centre is taken as one block below the
		// grave. This matches createEmergencyPlatform, which returns platformCenter.above(). Only
		// obsidian blocks are cleared.
		int platformSize = normalizePlatformSize(GraveConfig.get().placement.voidPlatformSize);
		int radius = platformSize / 2;
		BlockPos platformCenter = gravePosition.below();

		for (int xOffset = -radius; xOffset <= radius; xOffset++) {
			for (int zOffset = -radius; zOffset <= radius; zOffset++) {

				BlockPos platformBlock = platformCenter.offset(xOffset, 0, zOffset);

				if (level.getBlockState(platformBlock).is(Blocks.OBSIDIAN)) {
					level.setBlock(
							platformBlock,
							Blocks.AIR.defaultBlockState(),
							BLOCK_UPDATE_FLAGS
					);
				}
			}
		}

		KronentrollsGraves.LOGGER.warn(
				"Eine noch nicht registrierte Notfallplattform bei {} wurde nach einem "
						+ "fehlgeschlagenen Grabplatzierungsversuch zurückgerollt.",
				platformCenter
		);
	}

	/**
	 * Clamps to 3..15 and forces an odd side so a centre block exists. For example, 4 becomes 5,
	 * 14 becomes 15, 20 becomes 15 and 1 becomes 3.
	 */
	private static int normalizePlatformSize(int configuredSize) {
		int size = Math.max(3, configuredSize);
		size = Math.min(15, size);

		if (size % 2 == 0) {
			size++;
		}

		return Math.min(15, size);
	}
}
