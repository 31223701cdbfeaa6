/*
 * Finds a grave position near a death point, stopping at the first candidate that
 * GravePositionValidator.isSafeForGrave accepts. It tries four stages in a fixed order: the exact
 * origin, then the origin's column alternating up and down, then square rings in a box around the
 * column, then heightmap surface columns in rings starting at the origin column. All stages share
 * one SearchCounter, so maximumChecks caps the validator calls made across the whole search. Each
 * stage returns null when it finds nothing or the budget runs out. The main method then turns the
 * counter's state into one of two failure reasons.
 */
package de.elvebex.kronentrollsgraves.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Sucht nahegelegene sichere Grabpositionen.
 * <p>
 * Die Suche beschränkt sich absichtlich auf natürliche Umgebungen und erzeugt keine künstlichen Plattformen oder Tunnel.
 */
public final class GravePositionSearcher {

    /**
     * Only static methods are used, so the class is never instantiated.
     */
    private GravePositionSearcher() {

    }

    /**
     * Sucht in einem klar begrenzten Bereich nach einer sicheren Grabposition.
     *
     * @param level Serverwelt, in der gesucht wird
     * @param origin Ursprüngliche Todesposition
     * @param horizontalRadius Horizontaler Suchradius
     * @param verticalRadius Vertikaler Suchradius
     * @param maximumChecks Maximale Anzahl geprüfter Positionen
     * @return Erfolgreiches oder fehlgeschlagenes Suchergebnis
     */
    public static GravePlacementResult findNearbySafePosition(
            ServerLevel level,
            BlockPos origin,
            int horizontalRadius,
            int verticalRadius,
            int maximumChecks
    ) {
        if (level == null) {
            throw new IllegalArgumentException("Die Welt darf nicht null sein.");
        }

        if (origin == null) {
            throw new IllegalArgumentException("Die Ausgangsposition darf nicht null sein.");
        }

        if (horizontalRadius < 0) {
            throw new IllegalArgumentException("Der horizontale Suchradius darf nicht negativ sein.");
        }

        if (verticalRadius < 0) {
            throw new IllegalArgumentException("Der vertikale Suchradius darf nicht negativ sein.");
        }

        // Requiring at least one check guarantees that the origin itself is always validated. A
        // radius of 0 is allowed: a vertical radius of 0 leaves the column stage with no
        // iterations, and a horizontal radius of 0 leaves the volume stage with none and limits
        // the surface stage to the origin column.
        if (maximumChecks < 1) {
            throw new IllegalArgumentException("Es muss mindestens eine Position geprüft werden dürfen.");
        }

        // This single counter is passed to every stage, so checks already spent in earlier stages
        // reduce what later stages may examine.
        SearchCounter counter = new SearchCounter(maximumChecks);

        GravePlacementResult directResult = searchDirectPosition(level, origin, counter);

        if (directResult != null) {
            return directResult;
        }

        GravePlacementResult verticalResult = searchVerticalColumn(
                level,
                origin,
                verticalRadius,
                counter
        );

        if (verticalResult != null) {
            return verticalResult;
        }

        GravePlacementResult nearbyResult = searchNearbyVolume(
                level,
                origin,
                horizontalRadius,
                verticalRadius,
                counter
        );

        if (nearbyResult != null) {
            return nearbyResult;
        }

        GravePlacementResult surfaceResult = searchNearbySurfaces(
                level,
                origin,
                horizontalRadius,
                counter
        );

        if (surfaceResult != null) {
            return surfaceResult;
        }

        // The failure reason depends only on whether the budget is used up at this point.
        // Otherwise every stage ran to completion without a match.
        if (counter.limitReached()) {
            return GravePlacementResult.failure(
                    counter.checkedPositions(),
                    "Die maximale Anzahl von Positionsprüfungen wurde erreicht."
            );
        }

        return GravePlacementResult.failure(
                counter.checkedPositions(),
                "Im natürlichen Suchbereich wurde keine sichere Position gefunden."
        );
    }

    /**
     * Prüft zunächst exakt die Todesposition.
     *
     * @param level Serverwelt
     * @param origin Originale Todesposition
     * @param counter Aktueller Suchzähler
     * @return Erfolgsresultat oder {@code null}
     */
    private static GravePlacementResult searchDirectPosition(
            ServerLevel level,
            BlockPos origin,
            SearchCounter counter
    ) {
        if (!counter.canCheckAnotherPosition()) {
            return null;
        }

        // The check is counted before validation, so unsafe positions also use up budget. The
        // success count includes the accepted position; a safe origin reports 1.
        counter.recordCheck();

        if (!GravePositionValidator.isSafeForGrave(level, origin)) {
            return null;
        }

        return GravePlacementResult.success(
                origin,
                counter.checkedPositions()
        );
    }

    /**
     * Sucht schnell innerhalb derselben lokalen Blocksäule, abwechselnd nach oben und unten.
     */
    private static GravePlacementResult searchVerticalColumn(
            ServerLevel level,
            BlockPos origin,
            int verticalRadius,
            SearchCounter counter
    ) {
        // Each distance tests above before below. With verticalRadius 2 the order is y+1, y−1,
        // y+2, y−2, so nearer heights win and ties favour the upward side.
        for (int distance = 1; distance <= verticalRadius; distance++) {
            GravePlacementResult upwardResult = checkCandidate(
                    level,
                    origin.above(distance),
                    counter
            );

            if (upwardResult != null) {
                return upwardResult;
            }

            GravePlacementResult downwardResult = checkCandidate(
                    level,
                    origin.below(distance),
                    counter
            );

            if (downwardResult != null) {
                return downwardResult;
            }

            // checkCandidate already refuses to check past the limit. This return only ends the
            // loop early instead of running empty iterations.
            if (counter.limitReached()) {
                return null;
            }
        }

        return null;
    }

    /**
     * Sucht innerhalb eines begrenzten dreidimensionalen Quadervolumens.
     * <p>
     * Nähere Positionen werden bevorzugt, indem die Ringe von innen nach außen geprüft werden.
     */
    private static GravePlacementResult searchNearbyVolume(
            ServerLevel level,
            BlockPos origin,
            int horizontalRadius,
            int verticalRadius,
            SearchCounter counter
    ) {
        // Ring d is the square outline at distance d from the column on every y layer, from the
        // lowest layer upward, giving 8·d positions per layer. Ring 0 is skipped because the
        // column stage already covered it. With horizontalRadius 2 and verticalRadius 1, ring 1
        // has 8·3 = 24 candidates and ring 2 has 16·3 = 48.
        for (int horizontalDistance = 1; horizontalDistance <= horizontalRadius; horizontalDistance++) {
            for (int yOffset = -verticalRadius; yOffset <= verticalRadius; yOffset++) {
                // The north edge (z−d) and south edge (z+d) are walked together from x−d to x+d,
                // which includes all four corners.
                for (int xOffset = -horizontalDistance; xOffset <= horizontalDistance; xOffset++) {
                    GravePlacementResult northResult = checkCandidate(
                            level,
                            origin.offset(
                                    xOffset,
                                    yOffset,
                                    -horizontalDistance
                            ),
                            counter
                    );

                    if (northResult != null) {
                        return northResult;
                    }

                    GravePlacementResult southResult = checkCandidate(
                            level,
                            origin.offset(
                                    xOffset,
                                    yOffset,
                                    horizontalDistance
                            ),
                            counter
                    );

                    if (southResult != null) {
                        return southResult;
                    }

                    if (counter.limitReached()) {
                        return null;
                    }
                }

                // The range stops one short of ±d because the corners were already checked by the
                // north/south loop. For d = 1 this leaves only z = 0 on the west and east sides.
                for (
                        int zOffset = -horizontalDistance + 1;
                        zOffset <= horizontalDistance - 1;
                        zOffset++
                ) {
                    GravePlacementResult westResult = checkCandidate(
                            level,
                            origin.offset(
                                    -horizontalDistance,
                                    yOffset,
                                    zOffset
                            ),
                            counter
                    );

                    if (westResult != null) {
                        return westResult;
                    }

                    GravePlacementResult eastResult = checkCandidate(
                            level,
                            origin.offset(
                                    horizontalDistance,
                                    yOffset,
                                    zOffset
                            ),
                            counter
                    );

                    if (eastResult != null) {
                        return eastResult;
                    }

                    if (counter.limitReached()) {
                        return null;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Sucht in konzentrischen Ringen nach Oberflächenpositionen.
     * <p>
     * Die Oberflächenhöhe wird über die Heightmap ohne Laub ermittelt.
     */
    private static GravePlacementResult searchNearbySurfaces(
            ServerLevel level,
            BlockPos origin,
            int horizontalRadius,
            SearchCounter counter
    ) {
        // Rings start at radius 0, so the origin's own surface column is tried first. At radius 0
        // the north loop visits only x = 0, the south check is skipped so that column is not tried
        // twice, and the west/east loop has an empty range.
        for (int radius = 0; radius <= horizontalRadius; radius++) {
            for (int xOffset = -radius; xOffset <= radius; xOffset++) {
                GravePlacementResult northResult = checkSurfaceColumn(
                        level,
                        origin.getX() + xOffset,
                        origin.getZ() - radius,
                        counter
                );

                if (northResult != null) {
                    return northResult;
                }

                if (radius > 0) {
                    GravePlacementResult southResult = checkSurfaceColumn(
                            level,
                            origin.getX() + xOffset,
                            origin.getZ() + radius,
                            counter
                    );

                    if (southResult != null) {
                        return southResult;
                    }
                }

                // Each surface column can use up to three checks, so the budget is re-tested after
                // every column pair.
                if (counter.limitReached()) {
                    return null;
                }
            }

            for (int zOffset = -radius + 1; zOffset <= radius - 1; zOffset++) {
                GravePlacementResult westResult = checkSurfaceColumn(
                        level,
                        origin.getX() - radius,
                        origin.getZ() + zOffset,
                        counter
                );

                if (westResult != null) {
                    return westResult;
                }

                if (radius > 0) {
                    GravePlacementResult eastResult = checkSurfaceColumn(
                            level,
                            origin.getX() + radius,
                            origin.getZ() + zOffset,
                            counter
                    );

                    if (eastResult != null) {
                        return eastResult;
                    }
                }

                if (counter.limitReached()) {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Prüft die Oberfläche und deren unmittelbare vertikale Umgebung.
     */
    private static GravePlacementResult checkSurfaceColumn(
            ServerLevel level,
            int x,
            int z,
            SearchCounter counter
    ) {
        // Returning here avoids a heightmap lookup once no further check is allowed.
        if (counter.limitReached()) {
            return null;
        }

        // This heightmap gives the y just above the highest motion-blocking block that is not
        // leaves. Tree canopies are therefore ignored, and the candidate is normally the open
        // block resting on the ground.
        int surfaceY = level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                x,
                z
        );

        BlockPos surfaceCandidate = new BlockPos(
                x,
                surfaceY,
                z
        );

        GravePlacementResult exactSurfaceResult = checkCandidate(
                level,
                surfaceCandidate,
                counter
        );

        if (exactSurfaceResult != null) {
            return exactSurfaceResult;
        }

        // The candidates are tried in the order surface, one above, then one below. For surfaceY
        // 64 the order is 64, 65, 63; the lower one matters when the top block is itself
        // replaceable.
        GravePlacementResult aboveSurfaceResult = checkCandidate(
                level,
                surfaceCandidate.above(),
                counter
        );

        if (aboveSurfaceResult != null) {
            return aboveSurfaceResult;
        }

        return checkCandidate(
                level,
                surfaceCandidate.below(),
                counter
        );
    }

    /**
     * Führt eine Prüfung durch und erhöht den Gesamtzähler nur, solange das Limit nicht erreicht ist.
     */
    private static GravePlacementResult checkCandidate(
            ServerLevel level,
            BlockPos candidate,
            SearchCounter counter
    ) {
        // Once the budget is spent, the candidate is rejected without calling the validator or
        // changing the count.
        if (!counter.canCheckAnotherPosition()) {
            return null;
        }

        counter.recordCheck();

        if (!GravePositionValidator.isSafeForGrave(level, candidate)) {
            return null;
        }

        // The reported count includes this candidate, so it equals the total number of checks made
        // by all stages so far.
        return GravePlacementResult.success(
                candidate,
                counter.checkedPositions()
        );
    }

    /**
     * Kleiner veränderbarer Zähler für die rekursionsfreie Gesamtsuche.
     */
    private static final class SearchCounter {

        /**
         * Because every recordCheck is preceded by canCheckAnotherPosition, checkedPositions never
         * rises above this value.
         */
        private final int maximumChecks;
        private int checkedPositions;

        private SearchCounter(int maximumChecks) {
            this.maximumChecks = maximumChecks;
        }

        private boolean canCheckAnotherPosition() {
            return checkedPositions < maximumChecks;
        }

        private void recordCheck() {
            checkedPositions++;
        }

        private int checkedPositions() {
            return checkedPositions;
        }

        /**
         * This is the exact complement of canCheckAnotherPosition. It becomes true as soon as the
         * last allowed check has been recorded.
         */
        private boolean limitReached() {
            return checkedPositions >= maximumChecks;
        }
    }
}
