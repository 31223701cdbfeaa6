package de.elvebex.kronentrollsgraves.placement;

import net.minecraft.core.BlockPos;

/**
 * Represents the outcome of a grave-placement attempt.
 *
 * <p>A successful result carries the found grave position; a failed result carries a reason.</p>
 *
 * @param successful {@code true}, wenn eine sichere Grabposition gefunden wurde.
 * @param position Gefundene sichere Position oder {@code null}.
 * @param checkedPositions Number of evaluated candidate positions.
 * @param failureReason Begründung bei fehlgeschlagener Suche.
 */
public record GravePlacementResult(
		boolean successful,
		BlockPos position,
		int checkedPositions,
		String failureReason
) {

	/**
	 * The checks enforce a consistent outcome: a success has a position, a failure has a non-blank
	 * reason, and the counter is never negative.
	 */
	public GravePlacementResult {
		if (checkedPositions < 0) {
			throw new IllegalArgumentException(
					"Die Anzahl gepr\u00fcfter Positionen darf nicht negativ sein."
			);
		}

		if (successful && position == null) {
			throw new IllegalArgumentException(
					"Eine erfolgreiche Platzierung ben\u00f6tigt eine Position."
			);
		}

		if (!successful && (failureReason == null || failureReason.isBlank())) {
			throw new IllegalArgumentException(
					"Eine fehlgeschlagene Platzierung ben\u00f6tigt einen Grund."
			);
		}

		// Reassigning the compact-constructor parameter makes the record field store the immutable
		// copy.
		if (position != null) position = position.immutable();
	}

	public static GravePlacementResult success(BlockPos position, int checkedPositions) {
		// An empty reason is allowed here because the blank check applies only to failures.
		return new GravePlacementResult(true, position, checkedPositions, "");
	}

	public static GravePlacementResult failure(int checkedPositions, String failureReason) {
		return new GravePlacementResult(false, null, checkedPositions, failureReason);
	}
}
