/*
 * Keeps a multipart gravestone standing at each stored grave: a carrier block in the world, plus
 * three block-display entities and a text label that are found again by their entity tags. A
 * server end-tick hook counts down and, once per interval, runs maintainGrave on a snapshot of all
 * saved graves. maintainGrave swaps a barrel carrier for the current one or restores a missing
 * carrier, then calls ensureDisplay. ensureDisplay removes older part-less labels, then for each
 * part reuses the lowest-UUID tagged entity near the block or spawns one, reapplies its model or
 * text, and discards the rest. removeDisplay and removeDisplaysNear discard every entity tagged
 * for a given grave near its block.
 */
package de.elvebex.kronentrollsgraves.appearance;

import com.mojang.math.Transformation;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class GravestoneDisplayService {
    /**
     * Every entity spawned here carries this tag, a grave tag and a part tag. All lookups require
     * this tag together with the grave tag, so changing the string leaves displays that already
     * exist in saved worlds unmatched.
     */
    public static final String GENERAL_DISPLAY_TAG = "kronentrollsgraves_gravestone";
    /**
     * graveTag appends the grave's UUID string to this prefix, giving one tag per grave.
     */
    public static final String GRAVE_ID_TAG_PREFIX = "kronentrollsgraves_grave_";

    /**
     * partTag turns each part name below into a tag. hasKnownPartTag treats a grave-tagged label
     * that lacks all four of these tags as an older single-part label.
     */
    private static final String PART_TAG_PREFIX = "kronentrollsgraves_part_";
    private static final String PART_BASE = "base";
    private static final String PART_BODY = "body";
    private static final String PART_CAP = "cap";
    private static final String PART_TEXT = "text";

    private static final int BLOCK_UPDATE_FLAGS = 3;
    /**
     * Number of ticks between maintenance passes. With the countdown in onEndServerTick, a pass
     * runs on the 20th, 40th, 60th end tick and so on after registration.
     */
    private static final int CHECK_INTERVAL_TICKS = 20;
    /**
     * Margin in blocks added around the grave block on every side of the search box; see
     * createLocalSearchArea.
     */
    private static final double DISPLAY_SEARCH_RADIUS = 3.0D;

    /**
     * Static countdown shared by every registered tick hook rather than kept per server. Each
     * registration decrements it once per tick, so registering twice halves the interval.
     */
    private static int ticksUntilNextCheck = CHECK_INTERVAL_TICKS;

    private GravestoneDisplayService() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(GravestoneDisplayService::onEndServerTick);

        KronentrollsGraves.LOGGER.info("The multipart gravestone display was registered.");
    }

    /**
     * This block marks the grave position in the world; the visible stone is drawn by display
     * entities anchored to it.
     */
    public static BlockState carrierBlockState() {
        return Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState();
    }

    public static boolean isCarrierBlock(BlockState state) {
        return state != null && state.is(Blocks.POLISHED_BLACKSTONE_WALL);
    }

    /**
     * Barrels are the older carrier; maintainGrave replaces them with the current carrier block.
     */
    public static boolean isLegacyCarrierBlock(BlockState state) {
        return state != null && state.is(Blocks.BARREL);
    }

    public static boolean isAnyGraveCarrier(BlockState state) {
        return isCarrierBlock(state) || isLegacyCarrierBlock(state);
    }

    /**
     * Succeeds when setBlock changed the block, or when the block is already the carrier. The
     * second check keeps a false result from setBlock from counting as a failure when nothing
     * needed to change.
     */
    public static boolean placeCarrierBlock(ServerLevel level, BlockPos position) {
        boolean placed = level.setBlock(
                position,
                carrierBlockState(),
                BLOCK_UPDATE_FLAGS
        );

        return placed || isCarrierBlock(level.getBlockState(position));
    }

    /**
     * Does nothing unless the grave has recoverable contents, a position, and a stored dimension
     * that matches this level.
     */
    public static void ensureDisplay(ServerLevel level, GraveRecord grave) {
        if (level == null || grave == null || grave.gravePosition() == null) {
            return;
        }
        if (!grave.hasRecoverableContents()) {
            return;
        }

        GravePosition storedPosition = grave.gravePosition();
        // Compared as a string with the stored dimension id, so the stored value must use the same
        // identifier form.
        String levelDimension = level.dimension().identifier().toString();

        if (!levelDimension.equals(storedPosition.dimension())) {
            return;
        }

        BlockPos blockPosition = new BlockPos(
                storedPosition.x(),
                storedPosition.y(),
                storedPosition.z()
        );

        // The entity search and spawns below only run when the chunk holding the grave is loaded;
        // otherwise the next pass tries again.
        if (!level.hasChunkAt(blockPosition)) {
            return;
        }

        // Runs before the parts are ensured, so an older label without a part tag is gone before
        // the text part is looked up. New labels carry a part tag and are not matched by this
        // removal.
        removeLegacyDisplays(level, blockPosition, grave.graveId());

        // Each part is handled on its own; if one fails to spawn, the error is logged and the
        // other parts are still ensured.
        ensureBlockDisplayPart(level, blockPosition, grave, PART_BASE);
        ensureBlockDisplayPart(level, blockPosition, grave, PART_BODY);
        ensureBlockDisplayPart(level, blockPosition, grave, PART_CAP);
        ensureTextDisplay(level, blockPosition, grave);
    }

    /**
     * Gets the position from the saved grave record. If the record is no longer in saved data,
     * nothing is removed, so this must run while the record still exists.
     */
    public static void removeDisplay(MinecraftServer server, UUID graveId) {
        if (server == null || graveId == null) {
            return;
        }

        GraveSavedData savedData = GraveSavedData.get(server);
        GraveRecord grave = savedData.findById(graveId).orElse(null);

        if (grave == null || grave.gravePosition() == null) {
            return;
        }

        GravePosition position = grave.gravePosition();
        ServerLevel level = findLevel(server, position.dimension());

        if (level == null) {
            return;
        }

        removeDisplaysNear(
                level,
                new BlockPos(position.x(), position.y(), position.z()),
                graveId
        );
    }

    /**
     * Matches entities of any type that carry both the general tag and this grave's tag inside the
     * search box. The part tag is ignored, so older part-less labels are removed as well.
     */
    public static void removeDisplaysNear(ServerLevel level, BlockPos position, UUID graveId) {
        if (level == null || position == null || graveId == null) {
            return;
        }

        String requiredGraveTag = graveTag(graveId);
        AABB searchArea = createLocalSearchArea(position);

        List<Entity> entities = level.getEntitiesOfClass(
                Entity.class,
                searchArea,
                candidate ->
                        candidate.entityTags().contains(GENERAL_DISPLAY_TAG)
                                && candidate.entityTags().contains(requiredGraveTag)
        );

        for (Entity entity : entities) {
            entity.discard();
        }
    }

    /**
     * With the counter at 20, the first 19 ticks only decrement it and return. The 20th tick
     * brings it to 0, resets it to 20 and runs a pass.
     */
    private static void onEndServerTick(MinecraftServer server) {
        ticksUntilNextCheck--;

        if (ticksUntilNextCheck > 0) {
            return;
        }

        ticksUntilNextCheck = CHECK_INTERVAL_TICKS;

        GraveSavedData savedData = GraveSavedData.get(server);
        // Iterates over a copy, so changes to the saved collection during the pass do not affect
        // this loop.
        List<GraveRecord> allGraves = new ArrayList<>(savedData.allGraves());

        for (GraveRecord grave : allGraves) {
            maintainGrave(server, grave);
        }
    }

    /**
     * Order: record checks, level lookup, loaded-chunk check, carrier repair, then displays. If
     * the carrier cannot be placed, the displays are skipped for this pass and the whole step is
     * retried at the next interval.
     */
    private static void maintainGrave(MinecraftServer server, GraveRecord grave) {
        if (grave == null || !grave.hasPhysicalPosition()) {
            return;
        }
        if (!grave.hasRecoverableContents()) {
            return;
        }
        if (grave.gravePosition() == null) {
            return;
        }

        GravePosition storedPosition = grave.gravePosition();
        ServerLevel level = findLevel(server, storedPosition.dimension());

        if (level == null) {
            return;
        }

        BlockPos blockPosition = new BlockPos(
                storedPosition.x(),
                storedPosition.y(),
                storedPosition.z()
        );

        if (!level.hasChunkAt(blockPosition)) {
            return;
        }

        BlockState currentState = level.getBlockState(blockPosition);

        // A barrel migration is logged as info and the restoration of a missing carrier as a
        // warning. In both branches a failed placement returns before any display work.
        if (isLegacyCarrierBlock(currentState)) {
            boolean migrated = placeCarrierBlock(level, blockPosition);

            if (!migrated) {
                KronentrollsGraves.LOGGER.error(
                        "The old barrel for grave {} at {} could not be migrated safely.",
                        grave.graveId(),
                        blockPosition
                );

                return;
            }

            KronentrollsGraves.LOGGER.info(
                    "The old barrel for grave {} at {} was migrated to a gravestone.",
                    grave.graveId(),
                    blockPosition
            );
        } else if (!isCarrierBlock(currentState)) {
            // Anything else at the position, including air or a player-placed block, is
            // overwritten by the carrier.
            boolean restored = placeCarrierBlock(level, blockPosition);

            if (!restored) {
                KronentrollsGraves.LOGGER.error(
                        "The support block for grave {} at {} could not be restored.",
                        grave.graveId(),
                        blockPosition
                );

                return;
            }

            KronentrollsGraves.LOGGER.warn(
                    "The missing support block for grave {} at {} was restored.",
                    grave.graveId(),
                    blockPosition
            );
        }

        // ensureDisplay checks the dimension again, which passes here because the level was found
        // by that same dimension id.
        ensureDisplay(level, grave);
    }

    /**
     * Finds existing entities for this part, reuses the first in UUID order or creates a new one,
     * reconfigures it on every pass, then discards the others. Sorting by UUID keeps the same
     * entity as the primary from pass to pass.
     */
    private static void ensureBlockDisplayPart(
            ServerLevel level,
            BlockPos blockPosition,
            GraveRecord grave,
            String part
    ) {
        List<Display.BlockDisplay> matchingDisplays = findBlockDisplaysForPart(
                level,
                blockPosition,
                grave.graveId(),
                part
        );

        Display.BlockDisplay primaryDisplay;

        if (matchingDisplays.isEmpty()) {
            primaryDisplay = createBlockDisplay(level, grave, part);

            if (primaryDisplay == null) {
                KronentrollsGraves.LOGGER.error(
                        "Model part {} for grave {} could not be created.",
                        part,
                        grave.graveId()
                );

                return;
            }
        } else {
            primaryDisplay = matchingDisplays.getFirst();
        }

        configureBlockDisplay(primaryDisplay, blockPosition, grave, part);
        // When a new display was just spawned, the list is empty and nothing is discarded; the new
        // entity is not in the list.
        discardDuplicates(matchingDisplays, grave, part);
    }

    private static Display.BlockDisplay createBlockDisplay(
            ServerLevel level,
            GraveRecord grave,
            String part
    ) {
        // The entity joins the level before it has a position. The caller places it through
        // configureBlockDisplay within the same call.
        Display.BlockDisplay display = EntityTypes.BLOCK_DISPLAY.create(level, EntitySpawnReason.EVENT);

        if (display == null) {
            return null;
        }

        // Tags are applied before the entity is added, so the finders can match it from the moment
        // it joins the level.
        applyCommonEntityConfiguration(display, grave, part);

        boolean added = level.addFreshEntity(display);

        // If the level refuses the entity, it is discarded and null is returned, which the caller
        // logs as an error.
        if (!added) {
            display.discard();

            return null;
        }

        KronentrollsGraves.LOGGER.info(
                "Model part {} for grave {} was created.",
                part,
                grave.graveId()
        );

        return display;
    }

    private static void configureBlockDisplay(
            Display.BlockDisplay display,
            BlockPos blockPosition,
            GraveRecord grave,
            String part
    ) {
        // Reapplied on every pass, so a reused entity regains its gravity, sound and tag settings.
        // Tags are stored in a set, so repeats have no effect.
        applyCommonEntityConfiguration(display, grave, part);

        // Anchored at the bottom centre of the block; each transformation below offsets its part
        // from this point.
        display.setPos(
                blockPosition.getX() + 0.5D,
                blockPosition.getY(),
                blockPosition.getZ() + 0.5D
        );

        display.setViewRange(1.5F);
        display.setShadowRadius(0.35F);
        display.setShadowStrength(0.7F);
        display.setWidth(1.5F);
        display.setHeight(2.25F);

        // Each part is one block scaled and shifted; the translation moves the block's corner and
        // the scale sets its size. For example, the base spans x -0.55 to 0.55 and y 0.02 to 0.26,
        // the body y 0.22 to 1.50, and the cap y 1.46 to 1.80, so neighbouring parts overlap by
        // 0.04.
        switch (part) {
            case PART_BASE -> {
                display.setBlockState(Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
                display.setTransformation(createTransformation(
                        -0.55F,
                        0.02F,
                        -0.38F,
                        1.10F,
                        0.24F,
                        0.76F
                ));
            }

            case PART_BODY -> {
                display.setBlockState(Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
                display.setTransformation(createTransformation(
                        -0.38F,
                        0.22F,
                        -0.19F,
                        0.76F,
                        1.28F,
                        0.38F
                ));
            }

            case PART_CAP -> {
                display.setBlockState(Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
                display.setTransformation(createTransformation(
                        -0.45F,
                        1.46F,
                        -0.23F,
                        0.90F,
                        0.34F,
                        0.46F
                ));
            }

            // Only the three block parts are valid here. PART_TEXT or any other name throws.
            default -> throw new IllegalArgumentException("Unbekannter Grabstein-Modellteil: " + part);
        }
    }

    /**
     * Same reuse, create and discard flow as ensureBlockDisplayPart, applied to the single label.
     */
    private static void ensureTextDisplay(ServerLevel level, BlockPos blockPosition, GraveRecord grave) {
        List<Display.TextDisplay> matchingDisplays = findTextDisplaysForPart(
                level,
                blockPosition,
                grave.graveId(),
                PART_TEXT
        );

        Display.TextDisplay primaryDisplay;

        if (matchingDisplays.isEmpty()) {
            primaryDisplay = createTextDisplay(level, grave);

            if (primaryDisplay == null) {
                KronentrollsGraves.LOGGER.error(
                        "The label for grave {} could not be created.",
                        grave.graveId()
                );

                return;
            }
        } else {
            primaryDisplay = matchingDisplays.getFirst();
        }

        configureTextDisplay(primaryDisplay, blockPosition, grave);
        discardDuplicates(matchingDisplays, grave, PART_TEXT);
    }

    private static Display.TextDisplay createTextDisplay(ServerLevel level, GraveRecord grave) {
        Display.TextDisplay display = EntityTypes.TEXT_DISPLAY.create(level, EntitySpawnReason.EVENT);

        if (display == null) {
            return null;
        }

        applyCommonEntityConfiguration(display, grave, PART_TEXT);

        boolean added = level.addFreshEntity(display);

        if (!added) {
            display.discard();

            return null;
        }

        KronentrollsGraves.LOGGER.info(
                "The label for grave {} was created.",
                grave.graveId()
        );

        return display;
    }

    private static void configureTextDisplay(
            Display.TextDisplay display,
            BlockPos blockPosition,
            GraveRecord grave
    ) {
        applyCommonEntityConfiguration(display, grave, PART_TEXT);

        // Placed 1.96 above the block base, just above the cap's top at 1.80.
        display.setPos(
                blockPosition.getX() + 0.5D,
                blockPosition.getY() + 1.96D,
                blockPosition.getZ() + 0.5D
        );

        // Two lines: the owner's grave number in bold gold, then the owner's name in white on the
        // next line.
        display.setText(Component.empty()
                .append(Component.literal("#" + grave.ownerGraveNumber())
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                .append(Component.literal("\n" + grave.ownerName())
                        .withStyle(ChatFormatting.WHITE)));

        display.setBillboardConstraints(Display.BillboardConstraints.CENTER);
        display.setLineWidth(200);
        // ARGB value: black at alpha 0x66 out of 0xFF, giving a translucent backing.
        display.setBackgroundColor(0x66000000);
        // The cast of -1 gives the byte 0xFF, which is full text opacity.
        display.setTextOpacity((byte) -1);
        display.setFlags((byte) (Display.TextDisplay.FLAG_SHADOW | Display.TextDisplay.FLAG_SEE_THROUGH));
        display.setViewRange(1.5F);
        display.setShadowRadius(0.0F);
        display.setShadowStrength(0.0F);
        display.setWidth(1.5F);
        display.setHeight(0.75F);
    }

    /**
     * Shared by creation and reconfiguration. The three tags added here are exactly what every
     * finder in this class matches on.
     */
    private static void applyCommonEntityConfiguration(
            Entity entity,
            GraveRecord grave,
            String part
    ) {
        entity.setNoGravity(true);
        entity.setSilent(true);

        entity.addTag(GENERAL_DISPLAY_TAG);
        entity.addTag(graveTag(grave.graveId()));
        entity.addTag(partTag(part));
    }

    /**
     * Both rotations are identity quaternions, so only translation and scale take effect.
     */
    private static Transformation createTransformation(
            float translationX,
            float translationY,
            float translationZ,
            float scaleX,
            float scaleY,
            float scaleZ
    ) {
        return new Transformation(
                new Vector3f(translationX, translationY, translationZ),
                new Quaternionf(),
                new Vector3f(scaleX, scaleY, scaleZ),
                new Quaternionf()
        );
    }

    /**
     * An entity matches only with all three tags. The list is sorted by UUID so that index 0 is
     * the same entity on every pass.
     */
    private static List<Display.BlockDisplay> findBlockDisplaysForPart(
            ServerLevel level,
            BlockPos position,
            UUID graveId,
            String part
    ) {
        String requiredGraveTag = graveTag(graveId);
        String requiredPartTag = partTag(part);
        AABB searchArea = createLocalSearchArea(position);

        List<Display.BlockDisplay> displays = level.getEntitiesOfClass(
                Display.BlockDisplay.class,
                searchArea,
                display ->
                        display.entityTags().contains(GENERAL_DISPLAY_TAG)
                                && display.entityTags().contains(requiredGraveTag)
                                && display.entityTags().contains(requiredPartTag)
        );

        displays.sort(Comparator.comparing(Entity::getUUID));

        return displays;
    }

    /**
     * Same matching and UUID ordering as findBlockDisplaysForPart, but for text displays.
     */
    private static List<Display.TextDisplay> findTextDisplaysForPart(
            ServerLevel level,
            BlockPos position,
            UUID graveId,
            String part
    ) {
        String requiredGraveTag = graveTag(graveId);
        String requiredPartTag = partTag(part);
        AABB searchArea = createLocalSearchArea(position);

        List<Display.TextDisplay> displays = level.getEntitiesOfClass(
                Display.TextDisplay.class,
                searchArea,
                display ->
                        display.entityTags().contains(GENERAL_DISPLAY_TAG)
                                && display.entityTags().contains(requiredGraveTag)
                                && display.entityTags().contains(requiredPartTag)
        );

        displays.sort(Comparator.comparing(Entity::getUUID));

        return displays;
    }

    /**
     * Only text displays are considered, and only those that carry none of the four part tags,
     * which is how labels from the single-part layout are told apart.
     */
    private static void removeLegacyDisplays(
            ServerLevel level,
            BlockPos position,
            UUID graveId
    ) {
        String requiredGraveTag = graveTag(graveId);
        AABB searchArea = createLocalSearchArea(position);

        List<Display.TextDisplay> legacyDisplays = level.getEntitiesOfClass(
                Display.TextDisplay.class,
                searchArea,
                candidate ->
                        candidate.entityTags().contains(GENERAL_DISPLAY_TAG)
                                && candidate.entityTags().contains(requiredGraveTag)
                                && !hasKnownPartTag(candidate)
        );

        // Logs once for each discarded label, so several stale labels produce several log lines.
        for (Display.TextDisplay display : legacyDisplays) {
            display.discard();

            KronentrollsGraves.LOGGER.info(
                    "An old single-part label for grave {} was migrated.",
                    graveId
            );
        }
    }

    private static boolean hasKnownPartTag(Entity entity) {
        return entity.entityTags().contains(partTag(PART_BASE))
                || entity.entityTags().contains(partTag(PART_BODY))
                || entity.entityTags().contains(partTag(PART_CAP))
                || entity.entityTags().contains(partTag(PART_TEXT));
    }

    /**
     * Keeps element 0 and discards the rest. The caller must pass the same UUID-sorted list it
     * took the primary from, or the primary itself could be discarded.
     */
    private static <T extends Entity> void discardDuplicates(
            List<T> matchingDisplays,
            GraveRecord grave,
            String part
    ) {
        for (int index = 1; index < matchingDisplays.size(); index++) {
            matchingDisplays.get(index).discard();

            KronentrollsGraves.LOGGER.warn(
                    "Duplicate model part {} for grave {} was removed.",
                    part,
                    grave.graveId()
            );
        }
    }

    /**
     * Reaches 3 blocks beyond the block on each side and 3 more upward to cover the tall model and
     * its label. For a grave at (10, 64, -5) the box runs x 7 to 14, y 61 to 70, z -8 to -1.
     */
    private static AABB createLocalSearchArea(BlockPos position) {
        return new AABB(
                position.getX() - DISPLAY_SEARCH_RADIUS,
                position.getY() - DISPLAY_SEARCH_RADIUS,
                position.getZ() - DISPLAY_SEARCH_RADIUS,
                position.getX() + 1.0D + DISPLAY_SEARCH_RADIUS,
                position.getY() + 3.0D + DISPLAY_SEARCH_RADIUS,
                position.getZ() + 1.0D + DISPLAY_SEARCH_RADIUS
        );
    }

    private static String graveTag(UUID graveId) {
        return GRAVE_ID_TAG_PREFIX + graveId;
    }

    private static String partTag(String part) {
        return PART_TAG_PREFIX + part;
    }

    /**
     * Scans the levels and compares each level's identifier string with the stored id. Returns
     * null when no level matches, and each caller then skips the grave.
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
}
