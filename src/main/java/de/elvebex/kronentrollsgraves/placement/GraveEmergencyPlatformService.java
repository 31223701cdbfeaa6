package de.elvebex.kronentrollsgraves.placement;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

/**
 * Verwaltet die Rettungsplattform für Lava- und Void-Tode.
 *
 * <p>Der Dienst erzeugt eine temporäre Obsidianplattform, auf der der Grabstein platziert
 * werden kann. Die Entfernung der Plattform übernimmt der persistente Aufräumdienst.</p>
 */
public final class GraveEmergencyPlatformService {

	/**
	 * Blockupdate mit Benachrichtigung der Nachbarblöcke und Synchronisation zu den Clients.
	 */
	private static final int BLOCK_UPDATE_FLAGS = 3;

	private static final int MAXIMUM_HORIZONTAL_SEARCH_RADIUS = 32;
	private static final int MAXIMUM_VERTICAL_SEARCH = 64;
	private static final int MAXIMUM_BUILD_HEIGHT_SCAN = 2048;
	private static final int CLEANUP_DELAY_TICKS = 100;
	private static final double PLAYER_SAFETY_RADIUS = 3.0;

	private static final List<PendingPlatformCleanup> PENDING_CLEANUPS = new ArrayList<>();

	private GraveEmergencyPlatformService() {
	}

	/**
	 * Erzeugt – wenn in der Konfiguration aktiviert – eine temporäre Rettungsplattform.
	 *
	 * @param level Welt, in der Lava oder ein Void-Tod stattgefunden hat.
	 * @param origin Ursprüngliche Todesposition.
	 * @param checkedPositions Bereits geprüfte Standardpositionen für den Bericht.
	 * @return Erfolgreiche Positionierung des Grabsteins auf der Plattform oder Fehlschlag.
	 */
	public static GravePlacementResult createEmergencyPlatform(
			ServerLevel level,
			BlockPos origin,
			int checkedPositions,
			GraveSavedData savedData
	) {
		// All three arguments are required, so a null fails here before any world access or config
		// read.
		Objects.requireNonNull(level, "Die Welt darf nicht null sein.");
		Objects.requireNonNull(origin, "Die Ausgangsposition darf nicht null sein.");
		Objects.requireNonNull(savedData, "Die Saved Data darf nicht null sein.");

		GraveConfig.GravePlacement config = GraveConfig.get().placement;

		// Eine deaktivierte Plattform bleibt bewusst ohne Seiteneffekte zurück.
		if (!config.createVoidPlatform) {
			return GravePlacementResult.failure(
					checkedPositions,
					"Das Erzeugen einer Rettungsplattform ist in der Konfiguration deaktiviert."
			);
		}

		// Platform side length is clamped to an odd value from 3 to 15, so the platform has one
		// centre block.
		int platformSize = normalizePlatformSize(config.voidPlatformSize);

		BlockPos platformCenter;

		// Lava is checked before void. A lava position that also lies below Y -32 therefore gets
		// the lava search.
		if (isLavaDeath(level, origin)) {
			platformCenter = findNearestLavaPlatformPosition(level, origin, platformSize, savedData);
		} else if (isVoidLikePosition(level, origin)) {
			platformCenter = findNearestVoidPlatformPosition(level, origin, platformSize, savedData);
		} else {
			// Neither lava nor void: the search starts one block above the death position, so the
			// platform never sits at the origin itself.
			platformCenter = findNearestFreePlatformPosition(
					level,
					origin.above(),
					platformSize,
					savedData,
					MAXIMUM_VERTICAL_SEARCH
			);
		}

		if (platformCenter == null) {
			return GravePlacementResult.failure(
					checkedPositions,
					"Es wurde nahe der Todesposition kein vollständig freier und nicht "
							+ "reservierter Platz für eine Notfallplattform gefunden."
			);
		}

		// The gravestone stands directly on the platform centre. Every check and every rollback
		// works from this one-block offset.
		BlockPos gravePosition = platformCenter.above();

		// This repeats the reservation check on the chosen centre and stops before any block is
		// set.
		if (isGravePositionReserved(level, gravePosition, savedData)) {
			return GravePlacementResult.failure(
					checkedPositions,
					"Die gefundene Grabposition gehört bereits zu einem anderen Grab."
			);
		}

		// Only the grave block is checked against the border here. Each platform block was already
		// checked in isEntirePlatformAreaFree.
		if (!level.getWorldBorder().isWithinBounds(gravePosition)) {
			return GravePlacementResult.failure(
					checkedPositions,
					"Die Rettungsplattform läge außerhalb des World Borders."
			);
		}

		// Nothing is replaced. A failed placement rolls back only the blocks this call set.
		boolean platformCreated = createPlatformBlocksWithoutReplacement(
				level,
				platformCenter,
				platformSize,
				savedData
		);

		if (!platformCreated) {
			return GravePlacementResult.failure(
					checkedPositions,
					"Die Rettungsplattform konnte nicht ohne das Ersetzen vorhandener Blöcke "
							+ "erzeugt werden."
			);
		}

		// The platform now exists. If the grave spot above it still fails validation, all obsidian
		// in the square is removed again before failing.
		if (!GravePositionValidator.isSafeForGrave(level, gravePosition)) {
			removePlatformBlocks(level, platformCenter, platformSize);

			return GravePlacementResult.failure(
					checkedPositions,
					"Die erzeugte Rettungsplattform ergab keine sichere Grabposition."
			);
		}

		KronentrollsGraves.LOGGER.warn(
				"Eine temporäre {}x{}-Obsidianplattform wurde möglichst nahe an der Todesposition bei {} erzeugt.",
				platformSize,
				platformSize,
				platformCenter
		);

		// On success the platform is left standing. Removing it is the caller's job.
		return GravePlacementResult.success(gravePosition, checkedPositions);
	}

	/**
	 * Merkt eine registrierte temporäre Plattform zur Entfernung vor.
	 *
	 * @param level Welt des Grabs.
	 * @param gravePosition Blockposition des Grabsteins, nicht der Plattform.
	 */
	public static boolean removeTemporaryPlatformIfPresent(
			ServerLevel level,
			BlockPos gravePosition
	) {
		// This only schedules the removal. Nothing is removed during this call, and the result
		// says whether a registered platform was found for this grave position.
		return PersistentPlatformCleanupService.scheduleRemovalByGravePosition(level, gravePosition);
	}

	/**
	 * Führt fällige Plattform-Entfernungen aus.
	 *
	 * @param server Laufender Minecraft-Server.
	 */
	public static void processPendingRemovals(MinecraftServer server) {
		PersistentPlatformCleanupService.processPendingRemovals(server);
	}


	/**
	 * Erkennt einen Lava-Tod anhand von Fluids am Sterbepunkt.
	 *
	 * @param level Welt der Todesposition.
	 * @param origin Ausgangsposition.
	 * @return Lava wurde an oder nahe der Ausgangsposition erkannt.
	 */
	public static boolean isLavaDeath(ServerLevel level, BlockPos origin) {
		if (level == null || origin == null) return false;

		// Five blocks are checked, from two below to two above the origin, in the origin's column
		// only.
		for (int yOffset = -2; yOffset <= 2; yOffset++) {
			BlockPos checkedPosition = origin.offset(0, yOffset, 0);
			if (level.getFluidState(checkedPosition).is(FluidTags.LAVA)) return true;
		}

		return false;
	}

	/**
	 * Erkennt Positionen, die als Void-Tod behandelt werden.
	 *
	 * @param level Welt der Todesposition.
	 * @param position Ausgangsposition.
	 * @return Die Position liegt außerhalb der Bauhöhe oder unterhalb von Y -32.
	 */
	public static boolean isVoidLikePosition(ServerLevel level, BlockPos position) {
		if (level == null || position == null) return false;

		// Below Y -32 counts as void even inside the build height, so deep deaths also get a
		// platform.
		return level.isOutsideBuildHeight(position)
				|| position.getY() < -32;
	}

	private static BlockPos findNearestVoidPlatformPosition(
			ServerLevel level,
			BlockPos origin,
			int platformSize,
			GraveSavedData savedData
	) {
		int lowestAllowedY = findLowestAllowedBuildY(level, origin);

		// No buildable height was found in the scanned column. Callers treat null as no platform.
		if (lowestAllowedY == Integer.MIN_VALUE) return null;

		// The void platform starts at the lowest buildable height in the origin's column, not at
		// the death height.
		BlockPos firstCandidate = new BlockPos(
				origin.getX(),
				lowestAllowedY,
				origin.getZ()
		);

		return findNearestFreePlatformPosition(
				level,
				firstCandidate,
				platformSize,
				savedData,
				MAXIMUM_VERTICAL_SEARCH
		);
	}

	private static int findLowestAllowedBuildY(ServerLevel level, BlockPos origin) {
		// The scan starts at the origin's Y or at 0, whichever is lower, and moves upward. For
		// origin Y -200 it tests -200, -199 and so on until the height is inside the build limits.
		int startY = Math.min(origin.getY(), 0);

		// The scan is capped at 2049 heights, so a column with no buildable height ends with
		// Integer.MIN_VALUE instead of looping forever.
		for (int offset = 0; offset <= MAXIMUM_BUILD_HEIGHT_SCAN; offset++) {
			int candidateY = startY + offset;

			BlockPos candidate = new BlockPos(
					origin.getX(),
					candidateY,
					origin.getZ()
			);

			if (!level.isOutsideBuildHeight(candidate)) {
				return candidateY;
			}
		}

		return Integer.MIN_VALUE;
	}

	private static BlockPos findNearestLavaPlatformPosition(
			ServerLevel level,
			BlockPos origin,
			int platformSize,
			GraveSavedData savedData
	) {
		BlockPos topLavaBlock = findTopLavaBlock(level, origin);

		if (topLavaBlock == null) {
			return null;
		}

		// The lava platform goes one block above the topmost lava surface, so it sits on the lava
		// and not inside it.
		BlockPos firstCandidate = topLavaBlock.above();

		return findNearestFreePlatformPosition(
				level,
				firstCandidate,
				platformSize,
				savedData,
				MAXIMUM_VERTICAL_SEARCH
		);
	}

	/**
	 * Sucht eine freie Plattformstelle in aufsteigenden horizontalen Ringen.
	 *
	 * <p>Für jede vertikale Testhöhe wird zunächst direkt an der Ausgangsposition, danach in
	 * immer größeren konzentrischen Quadraten gesucht. Dadurch wird zuerst die nahe anliegende
	 * Position und erst danach die nächstgrößere Umgebung untersucht.</p>
	 *
	 * @param level Welt der Todesposition.
	 * @param origin Ungefähre Position, über der ursprünglich gesucht wird.
	 * @param platformSize Seitenlänge der Plattform.
	 * @param maximumRaise Maximale Höhenkorrektur über {@code origin}.
	 * @return Mittelpunkt der freien Plattformfläche oder {@code null}.
	 */
	private static BlockPos findNearestFreePlatformPosition(
			ServerLevel level,
			BlockPos origin,
			int platformSize,
			GraveSavedData savedData,
			int maximumRaise
	) {
		// Height is the outer loop. Every horizontal ring up to 32 is tried at one height before
		// the next height is tried, so a lower spot always wins over a nearer higher one. In the
		// worst case this is 65 heights times 33 rings.
		for (int verticalOffset = 0; verticalOffset <= maximumRaise; verticalOffset++) {

			int candidateY = origin.getY() + verticalOffset;

			for (int radius = 0; radius <= MAXIMUM_HORIZONTAL_SEARCH_RADIUS; radius++) {

				BlockPos result = searchHorizontalRing(
						level,
						origin.getX(),
						candidateY,
						origin.getZ(),
						radius,
						platformSize,
						savedData
				);

				if (result != null) {
					return result;
				}
			}
		}

		return null;
	}

	/**
	 * Testet alle Randpositionen eines einzelnen Suchrings.
	 *
	 * @param level Welt der Todesposition.
	 * @param centerX Suchzentrum auf der X-Achse.
	 * @param y Aktuelle vertikale Kandidatenhöhe.
	 * @param centerZ Suchzentrum auf der Z-Achse.
	 * @param radius Quadrat-Radius des aktuellen Rings.
	 * @param platformSize Seitenlänge der Plattform.
	 * @return Freie Plattformposition auf diesem Ring, falls vorhanden.
	 */
	private static BlockPos searchHorizontalRing(
			ServerLevel level,
			int centerX,
			int y,
			int centerZ,
			int radius,
			int platformSize,
			GraveSavedData savedData
	) {
		// Radius 0 is the single centre block. The edge loops below would test it twice.
		if (radius == 0) {
			BlockPos candidate = new BlockPos(centerX, y, centerZ);

			if (isValidPlatformPosition(level, candidate, platformSize, savedData)) {
				return candidate;
			}

			return null;
		}

		// The north and south rows cover the full width, including the corners. Ring r has 8r
		// positions, for example 8 at radius 1.
		for (int xOffset = -radius; xOffset <= radius; xOffset++) {

			BlockPos north = new BlockPos(centerX + xOffset, y, centerZ - radius);

			if (isValidPlatformPosition(level, north, platformSize, savedData)) {
				return north;
			}

			BlockPos south = new BlockPos(centerX + xOffset, y, centerZ + radius);

			if (isValidPlatformPosition(level, south, platformSize, savedData)) {
				return south;
			}
		}

		// West and east leave out the corner rows, which were already tested as north and south.
		for (int zOffset = -radius + 1; zOffset <= radius - 1; zOffset++) {

			BlockPos west = new BlockPos(centerX - radius, y, centerZ + zOffset);

			if (isValidPlatformPosition(level, west, platformSize, savedData)) {
				return west;
			}

			BlockPos east = new BlockPos(centerX + radius, y, centerZ + zOffset);

			if (isValidPlatformPosition(level, east, platformSize, savedData)) {
				return east;
			}
		}

		return null;
	}

	/**
	 * Kombiniert die Prüfung des Plattformbereichs mit der späteren Grabposition.
	 *
	 * @param level Aktuelle Welt.
	 * @param platformCenter Testposition des Plattformmittelpunkts.
	 * @param platformSize Seitenlänge.
	 * @return Plattformbereich und Grabposition sind eindeutig nutzbar.
	 */
	private static boolean isValidPlatformPosition(
			ServerLevel level,
			BlockPos platformCenter,
			int platformSize,
			GraveSavedData savedData
	) {
		// The area check reads only the world. The reservation check below asks the saved grave
		// data.
		if (!isEntirePlatformAreaFree(level, platformCenter, platformSize)) {
			return false;
		}

		BlockPos gravePosition = platformCenter.above();

		return !isGravePositionReserved(level, gravePosition, savedData);
	}

	private static boolean isGravePositionReserved(
			ServerLevel level,
			BlockPos gravePosition,
			GraveSavedData savedData
	) {
		return savedData.findAt(level, gravePosition).isPresent();
	}

	private static boolean isEntirePlatformAreaFree(
			ServerLevel level,
			BlockPos platformCenter,
			int platformSize
	) {
		// Integer halving of the odd size. Size 5 gives radius 2, which covers offsets -2 to 2,
		// that is 5 blocks.
		int radius = platformSize / 2;
		BlockPos gravePosition = platformCenter.above();
		BlockPos graveHeadSpace = gravePosition.above();

		// Centre, grave and head space must all be inside the build height. Otherwise the block
		// reads and writes below could touch invalid heights.
		if (level.isOutsideBuildHeight(platformCenter)) {
			return false;
		}

		if (level.isOutsideBuildHeight(gravePosition)) {
			return false;
		}

		if (level.isOutsideBuildHeight(graveHeadSpace)) {
			return false;
		}

		// The grave block and the block above it must be air with no fluid, so the gravestone
		// neither replaces anything nor stands in liquid.
		if (!isCompletelyEmpty(level, gravePosition)) {
			return false;
		}

		if (!isCompletelyEmpty(level, graveHeadSpace)) {
			return false;
		}

		for (int xOffset = -radius; xOffset <= radius; xOffset++) {
			for (int zOffset = -radius; zOffset <= radius; zOffset++) {

				BlockPos platformBlock = platformCenter.offset(xOffset, 0, zOffset);

				// Every single platform block must lie inside the world border, not just the
				// centre.
				if (!level.getWorldBorder().isWithinBounds(platformBlock)) {
					return false;
				}

				if (!isCompletelyEmpty(level, platformBlock)) {
					return false;
				}
			}
		}

		return true;
	}

	private static boolean isCompletelyEmpty(
			ServerLevel level,
			BlockPos position
	) {
		// Waterlogged or fluid-filled air does not count as empty.
		return level.getBlockState(position).isAir()
				&& level.getFluidState(position).isEmpty();
	}

	/**
	 * Findet den obersten Lava-Block in der Säule über und unter der Todesposition.
	 *
	 * <p>Der Scan beginnt über der Todesposition bzw. knapp über der Weltoberfläche und endet
	 * 96 Blöcke unter der Todesposition.</p>
	 *
	 * @param level Welt der Todesposition.
	 * @param origin Todesposition.
	 * @return Oberster Lava-Block ohne Lava darüber oder {@code null}.
	 */
	private static BlockPos findTopLavaBlock(ServerLevel level, BlockPos origin) {
		// The top of the scan is the higher of origin plus 64 and the surface plus 8, so lava
		// above a deep death position is found too.
		int highestY = Math.max(
				origin.getY() + MAXIMUM_VERTICAL_SEARCH,
				level.getHeight(
						Heightmap.Types.WORLD_SURFACE,
						origin.getX(),
						origin.getZ()
				) + 8
		);

		int lowestY = origin.getY() - 96;

		for (int y = highestY; y >= lowestY; y--) {

			BlockPos candidate = new BlockPos(origin.getX(), y, origin.getZ());

			FluidState currentFluid = level.getFluidState(candidate);

			// The first lava scanning downward that has no lava above it is the topmost lava block
			// in the column.
			if (
					currentFluid.is(FluidTags.LAVA)
							&& !level.getFluidState(candidate.above()).is(FluidTags.LAVA)
			) {
				return candidate;
			}
		}

		return null;
	}

	/**
	 * Erzeugt Obsidianblöcke ausschließlich an leeren Positionen.
	 *
	 * <p>Die Methode ersetzt keine Blöcke. Bereits teilweise platzierte Blöcke werden bei einem
	 * unerwarteten Fehler wieder entfernt, damit kein dauerhaft uneindeutiger Zwischenzustand
	 * zurückbleibt.</p>
	 *
	 * @param level Welt der Todesposition.
	 * @param center Mittelpunkt der Plattform.
	 * @param size Quadratische Plattformgröße.
	 * @return Alle Plattformblöcke wurden tatsächlich vom Servercode gesetzt.
	 */
	private static boolean createPlatformBlocksWithoutReplacement(
			ServerLevel level,
			BlockPos center,
			int size,
			GraveSavedData savedData
	) {
		// Validity is checked again right before any block is set, so a change between search and
		// placement leads to failure and not to replaced blocks.
		if (!isValidPlatformPosition(level, center, size, savedData)) {
			return false;
		}

		int radius = size / 2;

		List<BlockPos> placedBlocks = new ArrayList<>();

		for (int xOffset = -radius; xOffset <= radius; xOffset++) {
			for (int zOffset = -radius; zOffset <= radius; zOffset++) {

				BlockPos platformBlock = center.offset(xOffset, 0, zOffset);

				// If a block is no longer empty, the obsidian placed so far is removed, so no
				// partial platform is left behind.
				if (!isCompletelyEmpty(level, platformBlock)) {

					removeRecordedBlocks(level, placedBlocks);

					return false;
				}

				boolean placed = level.setBlock(
						platformBlock,
						Blocks.OBSIDIAN.defaultBlockState(),
						BLOCK_UPDATE_FLAGS
				);

				// A false result from setBlock is still accepted when the block is already
				// obsidian.
				if (!placed && !level.getBlockState(platformBlock).is(Blocks.OBSIDIAN)) {

					removeRecordedBlocks(level, placedBlocks);

					return false;
				}

				// Only positions this call set are recorded, so a rollback never touches blocks it
				// did not place.
				placedBlocks.add(platformBlock.immutable());
			}
		}

		return true;
	}

	/**
	 * Merkt die Plattform zur verzögerten Entfernung vor.
	 *
	 * @param level Weltreferenz für den späteren Abbau.
	 * @param platformCenter Plattformmittelpunkt.
	 * @param platformSize Plattformgröße.
	 */
	private static void schedulePlatformRemoval(
			ServerLevel level,
			BlockPos platformCenter,
			int platformSize
	) {
		String dimensionId = level.dimension().identifier().toString();

		// A second request for the same dimension and centre restarts the countdown at 100 ticks
		// instead of adding a duplicate.
		for (PendingPlatformCleanup cleanup : PENDING_CLEANUPS) {

			if (
					cleanup.dimensionId.equals(dimensionId)
							&& cleanup.platformCenter.equals(platformCenter)
			) {
				cleanup.remainingTicks = CLEANUP_DELAY_TICKS;
				return;
			}
		}

		PENDING_CLEANUPS.add(
				new PendingPlatformCleanup(
						dimensionId,
						platformCenter.immutable(),
						platformSize,
						CLEANUP_DELAY_TICKS
				)
		);

		KronentrollsGraves.LOGGER.info(
				"Die temporäre Plattform bei {} wurde zur sicheren Entfernung vorgemerkt.",
				platformCenter
		);
	}

	/**
	 * Prüft, ob sich ein Spieler (außer Zuschauern) auf oder nahe der Plattform befindet.
	 */
	private static boolean isPlayerNearPlatform(
			ServerLevel level,
			BlockPos platformCenter,
			int platformSize
	) {
		// Size 5 gives a half width of 2.5 + 3 = 5.5. The box therefore runs from x - 5 to x + 6
		// around the centre block, and in height from one block below to four blocks above the
		// platform.
		double halfWidth = (platformSize / 2.0D) + PLAYER_SAFETY_RADIUS;

		AABB safetyArea = new AABB(
				platformCenter.getX() + 0.5D - halfWidth,
				platformCenter.getY() - 1.0D,
				platformCenter.getZ() + 0.5D - halfWidth,
				platformCenter.getX() + 0.5D + halfWidth,
				platformCenter.getY() + 4.0D,
				platformCenter.getZ() + 0.5D + halfWidth
		);

		for (ServerPlayer player : level.players()) {

			// Spectators are ignored, so they never keep a platform in place.
			if (player.isSpectator()) continue;

			if (safetyArea.contains(player.position())) return true;
		}

		return false;
	}

	/**
	 * Prüft, ob die gesamte Plattformfläche aus Obsidian besteht.
	 *
	 * @return Alle Blöcke der Plattformfläche sind Obsidian.
	 */
	private static boolean looksLikeTemporaryPlatform(
			ServerLevel level,
			BlockPos platformCenter,
			int size
	) {
		int radius = size / 2;

		for (int xOffset = -radius; xOffset <= radius; xOffset++) {
			for (int zOffset = -radius; zOffset <= radius; zOffset++) {

				BlockPos platformBlock = platformCenter.offset(xOffset, 0, zOffset);

				// A single non-obsidian block in the square makes the check false.
				if (!level.getBlockState(platformBlock).is(Blocks.OBSIDIAN)) {
					return false;
				}
			}
		}

		return true;
	}

	private static void removePlatformBlocks(
			ServerLevel level,
			BlockPos center,
			int size
	) {
		int radius = size / 2;

		for (int xOffset = -radius; xOffset <= radius; xOffset++) {
			for (int zOffset = -radius; zOffset <= radius; zOffset++) {

				BlockPos platformBlock = center.offset(xOffset, 0, zOffset);

				// Only obsidian is cleared. Any other block type in the square is left as it is.
				if (level.getBlockState(platformBlock).is(Blocks.OBSIDIAN)) {

					level.setBlock(
							platformBlock,
							Blocks.AIR.defaultBlockState(),
							BLOCK_UPDATE_FLAGS
					);
				}
			}
		}
	}

	private static void removeRecordedBlocks(
			ServerLevel level,
			List<BlockPos> placedBlocks
	) {
		for (BlockPos position : placedBlocks) {

			// A recorded block that is no longer obsidian is skipped, so a block someone changed
			// afterwards is not deleted.
			if (!level.getBlockState(position).is(Blocks.OBSIDIAN)) {
				continue;
			}

			level.setBlock(
					position,
					Blocks.AIR.defaultBlockState(),
					BLOCK_UPDATE_FLAGS
			);
		}
	}

	/**
	 * Sucht die vom Eintrag referenzierte Welt.
	 */
	private static ServerLevel findLevel(
			MinecraftServer server,
			String dimensionId
	) {
		for (ServerLevel level : server.getAllLevels()) {

			String currentDimension = level.dimension().identifier().toString();

			if (currentDimension.equals(dimensionId)) {
				return level;
			}
		}

		return null;
	}

	private static int normalizePlatformSize(int configuredSize) {
		// Worked values: 1 gives 3, 4 gives 5, 20 gives 15. Even sizes are rounded up by one, and
		// 15 stays the upper limit.
		int size = Math.max(3, configuredSize);
		size = Math.min(15, size);

		if (size % 2 == 0) {
			size++;
		}

		return Math.min(15, size);
	}

	/**
	 * Temporärer Zwischenspeicher für ausstehende Plattformentfernungen.
	 */
	private static final class PendingPlatformCleanup {

		private final String dimensionId;
		private final BlockPos platformCenter;
		private final int platformSize;

		/**
		 * This is the only mutable field. It is reset when the same platform is scheduled again.
		 */
		private int remainingTicks;

		private PendingPlatformCleanup(
				String dimensionId,
				BlockPos platformCenter,
				int platformSize,
				int remainingTicks
		) {
			this.dimensionId = dimensionId;
			this.platformCenter = platformCenter;
			this.platformSize = platformSize;
			this.remainingTicks = remainingTicks;
		}
	}
}
