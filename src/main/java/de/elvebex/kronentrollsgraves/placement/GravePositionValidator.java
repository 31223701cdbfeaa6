package de.elvebex.kronentrollsgraves.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Prüft, ob ein einzelner Block als Grabposition verwendet werden darf.
 */
public final class GravePositionValidator {

    private GravePositionValidator() {

    }

    /**
     * Prüft eine einzelne Blockposition.
     * <p>
     * Eine Grabposition ist nur gültig, wenn:
     * <ul>
     *     <li>die Position innerhalb der Welt liegt,</li>
     *     <li>der Platz nicht bereits blockiert ist,</li>
     *     <li>darüber mindestens ein weiterer freier Blockraum existiert,</li>
     *     <li>darunter eine stabile Unterlage vorhanden ist,</li>
     *     <li>sich keine klar gefährlichen Blöcke in dieser Position befinden.</li>
     * </ul>
     *
     * @param level Ziel-Serverwelt
     * @param position Zu prüfende Grabposition
     * @return {@code true}, wenn ein Grabkopf gefahrlos platziert werden darf
     */
    public static boolean isSafeForGrave(ServerLevel level, BlockPos position) {
        // Returns false instead of throwing, since the searcher treats any false as "try the next
        // candidate".
        if (level == null || position == null) {
            return false;
        }

        if (level.isOutsideBuildHeight(position)) {
            return false;
        }

        BlockPos abovePosition = position.above();
        BlockPos belowPosition = position.below();

        // The head space and support are read below, so both neighbours must also be inside the
        // build height, or the block-state reads would fall outside the world.
        if (level.isOutsideBuildHeight(abovePosition)) {
            return false;
        }

        if (level.isOutsideBuildHeight(belowPosition)) {
            return false;
        }

        // Only the grave block itself is checked against the world border; its neighbours are not.
        if (!level.getWorldBorder().isWithinBounds(position)) {
            return false;
        }

        BlockState currentState = level.getBlockState(position);
        BlockState aboveState = level.getBlockState(abovePosition);
        BlockState belowState = level.getBlockState(belowPosition);

        if (!canReplaceWithGrave(currentState)) {
            return false;
        }

        if (!canOccupyHeadSpace(aboveState)) {
            return false;
        }

        if (!hasSafeSupport(level, belowPosition, belowState)) {
            return false;
        }

        // Lava is checked here only for the grave and head positions. The support block below
        // already rejects any fluid at all in hasSafeSupport.
        if (containsDangerousFluid(level.getFluidState(position))) {
            return false;
        }

        if (containsDangerousFluid(level.getFluidState(abovePosition))) {
            return false;
        }

        if (isDangerousBlock(currentState)) {
            return false;
        }

        if (isDangerousBlock(aboveState)) {
            return false;
        }

        // Magma and the like only matter as ground: they can pass the sturdy-face test, so the
        // support block is checked as well.
        if (isDangerousBlock(belowState)) {
            return false;
        }

        return true;
    }

    /**
     * Prüft, ob ein existierender Block für einen Grabkopf ersetzt werden darf.
     *
     * @param state Derzeitiger Blockzustand
     * @return {@code true}, wenn der Block leer oder ersetzbar ist
     */
    private static boolean canReplaceWithGrave(BlockState state) {
        // The air test is redundant, since air is replaceable, but it keeps the common case cheap
        // and explicit.
        if (state.isAir()) {
            return true;
        }

        return state.canBeReplaced();
    }

    /**
     * Prüft den Luftraum über dem Grabkopf.
     *
     * @param state Blockzustand oberhalb der Grabposition
     * @return {@code true}, wenn der Spielerkopf genügend Platz hat
     */
    private static boolean canOccupyHeadSpace(BlockState state) {
        if (state.isAir()) {
            return true;
        }

        return state.canBeReplaced();
    }

    /**
     * Prüft, ob unter dem Grabkopf ein stabiler Träger vorhanden ist.
     * <p>
     * Wasser, Lava, Luft und austauschbare Pflanzen werden bewusst nicht akzeptiert.
     *
     * @param level Ziel-Serverwelt
     * @param belowPosition Position unterhalb des Grabs
     * @param belowState Blockzustand unterhalb des Grabs
     * @return {@code true}, wenn eine natürliche oder massive Unterlage vorhanden ist
     */
    private static boolean hasSafeSupport(
            ServerLevel level,
            BlockPos belowPosition,
            BlockState belowState
    ) {
        if (belowState.isAir()) {
            return false;
        }

        // Replaceable blocks such as grass or snow layers would be overwritten and give no real
        // support.
        if (belowState.canBeReplaced()) {
            return false;
        }

        // A fluid check is needed even for solid states, to reject waterlogged blocks.
        if (!level.getFluidState(belowPosition).isEmpty()) {
            return false;
        }

        // Requires a full sturdy top face, so slabs on their bottom half, fences and similar
        // blocks only count if their upward face is sturdy.
        return belowState.isFaceSturdy(
                level,
                belowPosition,
                Direction.UP
        );
    }

    /**
     * Erkennt Flüssigkeiten, die ein Grab sofort unbrauchbar machen.
     *
     * @param fluidState Flüssigkeitszustand
     * @return {@code true}, wenn es sich um Lava handelt
     */
    private static boolean containsDangerousFluid(FluidState fluidState) {
        if (fluidState == null || fluidState.isEmpty()) {
            return false;
        }

        // Water in the grave or head space is allowed on purpose; only lava counts as dangerous
        // here.
        return fluidState.is(FluidTags.LAVA);
    }

    /**
     * Listet klare Gefahrenblöcke standardmäßig auf.
     *
     * @param state Geprüfter Blockzustand
     * @return {@code true}, wenn der Block als unsicher gilt
     */
    private static boolean isDangerousBlock(BlockState state) {
        // Blocks.LAVA overlaps with the fluid check; powder snow is listed because it is non-solid
        // and would let a player sink.
        return state.is(Blocks.FIRE)
                || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.LAVA)
                || state.is(Blocks.CACTUS)
                || state.is(Blocks.MAGMA_BLOCK)
                || state.is(Blocks.CAMPFIRE)
                || state.is(Blocks.SOUL_CAMPFIRE)
                || state.is(Blocks.POWDER_SNOW);
    }
}
