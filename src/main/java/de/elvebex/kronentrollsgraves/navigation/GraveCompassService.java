/*
 * Keeps compass items in players' inventories in step with stored grave records. It hands out one
 * compass for each grave that still has recoverable contents, rewrites existing compasses so they
 * point at the grave's current block, and deletes compasses whose grave is gone. A compass is
 * recognised only by a marker flag and the grave's UUID in its custom data, which readGraveId
 * parses and every other method relies on. A tick handler installed by register runs every
 * CHECK_INTERVAL_TICKS ticks; for each online player it delivers missing compasses, then validates
 * the inventory, then clears orphaned dropped compasses nearby. Outside callers use
 * giveOrUpdateCompass, removeCompassesForGrave and createCompass directly, and a static set of
 * player UUIDs shared by both paths limits the full-inventory message to one per episode.
 */
package de.elvebex.kronentrollsgraves.navigation;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.audit.GraveAuditLogger;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.language.GraveLanguage;
import de.elvebex.kronentrollsgraves.language.PlayerLanguageService;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.LodestoneTracker;

/**
 * Manages automatically issued grave compasses.
 *
 * <p>A compass always points to the block position of a physical grave. Its identity is
 * stored both as a custom string in {@code minecraft:custom_data} and as a Lodestone target.
 */
public final class GraveCompassService {
    /**
     * Key of the boolean flag that marks a compass as a grave compass; readGraveId ignores
     * compasses without it set to true, so renaming the key stops existing compasses from being
     * recognised.
     */
    private static final String DATA_MARKER = "kronentrollsgraves_compass";
    /**
     * Key of the grave UUID, stored as its string form; a missing, blank or unparseable value
     * makes the compass count as an ordinary one.
     */
    private static final String DATA_GRAVE_ID = "kronentrollsgraves_grave_id";
    /**
     * At the normal 20 ticks per second this gives one check per second.
     */
    private static final int CHECK_INTERVAL_TICKS = 20;
    /**
     * Countdown shared by all ticks; it is static, so it lives for the whole process rather than
     * per server or per player.
     */
    private static int ticksUntilNextCheck = CHECK_INTERVAL_TICKS;
    /**
     * Players already told that their inventory is full; add returns true only on the first call,
     * so the message goes out once until the entry is removed by a successful give, an update, or
     * a check with no waiting compass.
     */
    private static final Set<UUID> FULL_INVENTORY_NOTIFIED_PLAYERS = new HashSet<>();

    private GraveCompassService() {
    }

    /**
     * Should be called once; each extra registration adds another decrement per tick, so checks
     * would run correspondingly more often.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(GraveCompassService::onEndServerTick);
        KronentrollsGraves.LOGGER.info("Grave compass management registered.");
    }

    /**
     * Both ids are used only for the log line, and no state changes here.
     */
    public static void scheduleCompassAfterRespawn(UUID playerId, UUID graveId) {
        // The compass is not given here; the periodic server tick check delivers it
        // based on the persistent grave data.
        KronentrollsGraves.LOGGER.info(
                "Automatic compass check for player {} and grave {} was queued. Issuance is derived from persistent grave data.",
                playerId, graveId);
    }

    /**
     * Calls giveOrUpdateCompass with notifications off, because this method sends its own summary
     * message after counting every grave that could not get a compass.
     */
    private static void deliverMissingAutomaticCompasses(ServerPlayer player, GraveSavedData savedData) {
        // Dead players are skipped, so their compasses arrive at the first check after respawn.
        if (player == null || !player.isAlive() || !GraveConfig.get().compass.giveAutomatically) {
            return;
        }

        boolean inventoryFull = false;
        int pendingCompasses = 0;
        for (GraveRecord grave : savedData.findByOwner(player.getUUID())) {
            // Graves without recoverable contents, without a physical position or in a dimension
            // that is not loaded get no automatic compass.
            if (!grave.hasRecoverableContents() || grave.gravePosition() == null
                    || findLevel(player.level().getServer(), grave.gravePosition().dimension()) == null) {
                continue;
            }
            // A compass already present for this grave, in any slot, is left for
            // validatePlayerInventory to refresh.
            if (!findCompassForGrave(player.getInventory(), grave.graveId()).isEmpty()) {
                continue;
            }

            // Only graves whose compass finds no free slot are counted, so the full-inventory
            // message reports the compasses that remain waiting.
            if (!hasEmptyInventorySlot(player.getInventory())) {
                pendingCompasses++;
                inventoryFull = true;
                continue;
            }
            // Position and level were checked above, so configureCompass cannot throw here.
            giveOrUpdateCompass(player, grave, false);
        }

        // Example: two graves wait with a full inventory; the first check sends the message for 2
        // compasses and adds the player to the set, later checks stay silent, and a check with no
        // waiting compass removes the entry and re-arms the message.
        if (inventoryFull) {
            if (GraveConfig.get().compass.notifyWhenInventoryIsFull
                    && FULL_INVENTORY_NOTIFIED_PLAYERS.add(player.getUUID())) {
                sendMessage(
                        player,
                        pendingCompasses == 1
                                ? "1 grave compass is waiting, but your inventory is full. Free a slot or use /grave compass <number>."
                                : pendingCompasses + " grave compasses are waiting, but your inventory is full. Free a slot or use /grave compass <number>.",
                        pendingCompasses == 1
                                ? "1 Grabkompass wartet, aber dein Inventar ist voll. Mache einen Platz frei oder nutze /grave compass <Nummer>."
                                : pendingCompasses + " Grabkompasse warten, aber dein Inventar ist voll. Mache Plätze frei oder nutze /grave compass <Nummer>."
                );
            }
        } else {
            FULL_INVENTORY_NOTIFIED_PLAYERS.remove(player.getUUID());
        }
    }

    /** Only the main inventory counts, since Inventory.add never puts a compass into armor or offhand. */
    private static boolean hasEmptyInventorySlot(Inventory inventory) {
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            if (inventory.getItem(slot).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Public entry point that reports a full inventory to the player; returns true when a matching
     * compass already exists or a new one was placed, and false on any refusal.
     */
    public static boolean giveOrUpdateCompass(ServerPlayer player, GraveRecord grave) {
        return giveOrUpdateCompass(player, grave, true);
    }

    private static boolean giveOrUpdateCompass(ServerPlayer player, GraveRecord grave, boolean notifyFailure) {
        if (player == null || grave == null) {
            return false;
        }
        // The non-owner and missing-position messages are sent even when notifyFailure is false.
        if (!grave.ownerUuid().equals(player.getUUID())) {
            sendMessage(player, "You can only create compasses for your own graves.",
                    "Du kannst nur für deine eigenen Gräber einen Kompass erstellen.");
            return false;
        }
        if (grave.gravePosition() == null) {
            sendMessage(player, "This grave does not currently have a physical position.",
                    "Dieses Grab besitzt derzeit keine physische Position.");
            return false;
        }

        // The returned stack is the live one in the slot, so configureCompass below changes the
        // item the player holds without setting it back.
        ItemStack existingCompass = findCompassForGrave(player.getInventory(), grave.graveId());
        if (!existingCompass.isEmpty()) {
            // With updates disabled, an existing compass still counts as success and is left
            // untouched.
            if (!GraveConfig.get().compass.updateExisting) {
                return true;
            }
            // May throw IllegalStateException when the grave's dimension is not loaded, since this
            // path does not check that first.
            configureCompass(player.level().getServer(), player, existingCompass, grave);
            GraveAuditLogger.logGraveEvent("COMPASS_UPDATED", player, grave, "SUCCESS", "mode=existing");
            sendMessage(player,
                    "The compass for grave #" + grave.ownerGraveNumber() + " was updated.",
                    "Der Kompass für Grab #" + grave.ownerGraveNumber() + " wurde aktualisiert.");
            FULL_INVENTORY_NOTIFIED_PLAYERS.remove(player.getUUID());
            return true;
        }

        // Checked before the stack is built, so no item is created when it has nowhere to go.
        if (!hasEmptyInventorySlot(player.getInventory())) {
            if (notifyFailure
                    && GraveConfig.get().compass.notifyWhenInventoryIsFull
                    && FULL_INVENTORY_NOTIFIED_PLAYERS.add(player.getUUID())) {
                sendMessage(player,
                        "A grave compass is waiting, but your inventory is full. Free a slot or use /grave compass <number>.",
                        "Ein Grabkompass wartet, aber dein Inventar ist voll. Mache einen Platz frei oder nutze /grave compass <Nummer>.");
            }
            return false;
        }

        // The latch is cleared before adding, so a failed add below can send its own message.
        FULL_INVENTORY_NOTIFIED_PLAYERS.remove(player.getUUID());
        ItemStack compass = createCompass(player.level().getServer(), player, grave);
        // Inventory.add returns false when the stack could not be placed; the new compass is then
        // not dropped into the world.
        boolean added = player.getInventory().add(compass);
        if (!added) {
            KronentrollsGraves.LOGGER.warn(
                    "Automatic compass issuance for grave {} to {} failed: inventory full.",
                    grave.graveId(), player.getGameProfile().name()
            );
            if (notifyFailure
                    && GraveConfig.get().compass.notifyWhenInventoryIsFull
                    && FULL_INVENTORY_NOTIFIED_PLAYERS.add(player.getUUID())) {
                sendMessage(player,
                        "Your inventory is full. No grave compass was created.",
                        "Dein Inventar ist voll. Es wurde kein Grabkompass erzeugt.");
            }
            return false;
        }

        KronentrollsGraves.LOGGER.info(
                "Compass for grave {} was given to {}.",
                grave.graveId(), player.getGameProfile().name()
        );
        // The same audit detail is written whether the call came from the tick check or an outside
        // caller.
        GraveAuditLogger.logGraveEvent("COMPASS_GIVEN", player, grave, "SUCCESS", "automatic_or_manual=true");
        sendMessage(player,
                "You received a compass for grave #" + grave.ownerGraveNumber() + ". It will disappear when the grave is removed.",
                "Du hast einen Kompass für Grab #" + grave.ownerGraveNumber() + " erhalten. Er verschwindet, sobald das Grab entfernt wird.");
        return true;
    }

    /**
     * Deletes every stack carrying this grave's id, whatever its count, across all slots the
     * inventory reports, and returns how many slots were cleared; returns 0 for null arguments or
     * no match.
     */
    public static int removeCompassesForGrave(ServerPlayer player, UUID graveId) {
        if (player == null || graveId == null) {
            return 0;
        }
        Inventory inventory = player.getInventory();
        int removedCompasses = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            UUID storedGraveId = readGraveId(stack).orElse(null);
            if (graveId.equals(storedGraveId)) {
                inventory.setItem(slot, ItemStack.EMPTY);
                removedCompasses++;
            }
        }
        // With nothing removed, no sync, log or audit happens.
        if (removedCompasses <= 0) {
            return 0;
        }
        inventory.setChanged();
        // Syncs the player inventory menu and, if a different container is open, that menu too, so
        // the client sees the emptied slots at once.
        player.inventoryMenu.broadcastChanges();
        if (player.containerMenu != player.inventoryMenu) {
            player.containerMenu.broadcastChanges();
        }
        KronentrollsGraves.LOGGER.info(
                "{} grave compass(es) for grave {} were removed from {}'s inventory before full restoration.",
                removedCompasses, graveId, player.getGameProfile().name()
        );
        // The audit entry needs the record, so it is written only while the grave is still in
        // saved data; the count is returned either way.
        GraveRecord grave = GraveSavedData.get(player.level().getServer()).findById(graveId).orElse(null);
        if (grave != null) {
            GraveAuditLogger.logGraveEvent("COMPASS_REMOVED", player, grave, "SUCCESS", "count=" + removedCompasses);
        }
        return removedCompasses;
    }

    /**
     * Builds a single fresh compass; configureCompass throws IllegalStateException when the
     * grave's dimension is not loaded and leaves a plain compass when the grave has no position.
     */
    public static ItemStack createCompass(MinecraftServer server, ServerPlayer player, GraveRecord grave) {
        ItemStack compass = new ItemStack(Items.COMPASS, 1);
        configureCompass(server, player, compass, grave);
        return compass;
    }


    public static boolean isGraveCompass(ItemStack stack) {
        return readGraveId(stack).isPresent();
    }

    /**
     * Only compass items count; other item types carrying the same custom data return empty.
     * Example: custom data with the marker true and id "not-a-uuid" fails UUID.fromString and also
     * yields empty, so that item is treated as an ordinary compass everywhere.
     */
    public static Optional<UUID> readGraveId(ItemStack stack) {
        if (stack == null || stack.isEmpty() || stack.getItem() != Items.COMPASS) {
            return Optional.empty();
        }
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null || customData.isEmpty()) {
            return Optional.empty();
        }
        // copyTag returns a copy, so reading never changes the stack's data.
        CompoundTag tag = customData.copyTag();
        boolean marked = tag.getBoolean(DATA_MARKER).orElse(false);
        if (!marked) {
            return Optional.empty();
        }
        String graveIdText = tag.getString(DATA_GRAVE_ID).orElse("");
        if (graveIdText.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(graveIdText));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Writes the lodestone target, name, lore, glint and id keys onto the given stack in place;
     * calling it again on the same stack overwrites the same components, which the periodic
     * refresh depends on.
     */
    private static void configureCompass(MinecraftServer server, ServerPlayer player, ItemStack compass, GraveRecord grave) {
        GravePosition position = grave.gravePosition();
        if (position == null) {
            return;
        }
        ServerLevel targetLevel = findLevel(server, position.dimension());
        if (targetLevel == null) {
            // Thrown when no loaded level matches the stored dimension string. The periodic compass
            // checks skip such graves, so this reaches only the other callers.
            throw new IllegalStateException("Die Dimension des Grabs ist nicht verfügbar: " + position.dimension());
        }

        // The grave's stored x, y and z become the exact block the needle points at.
        BlockPos blockPosition = new BlockPos(position.x(), position.y(), position.z());
        GlobalPos globalPosition = GlobalPos.of(targetLevel.dimension(), blockPosition);
        // The false flag means the target does not depend on a lodestone block existing there, so
        // the compass keeps pointing at the grave block.
        compass.set(DataComponents.LODESTONE_TRACKER, new LodestoneTracker(Optional.of(globalPosition), false));
        // Name and lore use the player's language at the time of writing; validatePlayerInventory
        // rewrites them each check, so a language change shows up within one interval.
        boolean german = PlayerLanguageService.getLanguage(player) == GraveLanguage.GERMAN;
        compass.set(DataComponents.CUSTOM_NAME, Component.literal(
                (german ? "Grab #" : "Grave #")
                        + grave.ownerGraveNumber() + " - " + grave.ownerName()
        ).withStyle(ChatFormatting.GOLD));
        compass.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal((german ? "Dimension: " : "Dimension: ") + position.dimension()),
                Component.literal("X " + position.x() + ", Y " + position.y() + ", Z " + position.z()),
                Component.literal(german ? "Verschwindet automatisch mit dem Grab" : "Disappears automatically with the grave")
        )));
        compass.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        // CustomData.update merges these two keys into any existing custom data instead of
        // replacing it.
        CustomData.update(DataComponents.CUSTOM_DATA, compass, tag -> {
            tag.putBoolean(DATA_MARKER, true);
            tag.putString(DATA_GRAVE_ID, grave.graveId().toString());
        });
    }

    /**
     * Returns the first matching stack in slot order, or EMPTY; later duplicates are ignored here
     * and handled by validatePlayerInventory.
     */
    private static ItemStack findCompassForGrave(Inventory inventory, UUID graveId) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            UUID storedGraveId = readGraveId(stack).orElse(null);
            if (graveId.equals(storedGraveId)) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Counts down from 20, so a pass runs on every 20th tick; the counter is reset before the
     * work, so an exception during a pass does not stop the countdown from restarting.
     */
    private static void onEndServerTick(MinecraftServer server) {
        ticksUntilNextCheck--;
        if (ticksUntilNextCheck > 0) {
            return;
        }
        ticksUntilNextCheck = CHECK_INTERVAL_TICKS;
        GraveSavedData savedData = GraveSavedData.get(server);
        // Delivery runs first, so the validation that follows refreshes and de-duplicates in the
        // same pass; dropped items are cleared last.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            deliverMissingAutomaticCompasses(player, savedData);
            validatePlayerInventory(server, player, savedData);
            removeInvalidDroppedCompassesNear(player, savedData);
        }
    }

    /**
     * Walks every slot and keeps at most one compass per existing grave, in slot order. Example:
     * compasses for grave A in slots 3 and 10 and one for a deleted grave in slot 5 leave slot 3
     * kept and refreshed, slot 5 cleared as invalid and slot 10 cleared as a duplicate, each only
     * if its config switch is on.
     */
    private static void validatePlayerInventory(MinecraftServer server, ServerPlayer player, GraveSavedData savedData) {
        Inventory inventory = player.getInventory();
        Set<UUID> retainedGraveIds = new HashSet<>();
        int removedInvalidCompasses = 0;
        int removedDuplicateCompasses = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            UUID graveId = readGraveId(stack).orElse(null);
            if (graveId == null) {
                continue;
            }
            GraveRecord grave = savedData.findById(graveId).orElse(null);
            if (grave == null) {
                // With the switch off, orphaned compasses stay and are not counted.
                if (GraveConfig.get().compass.removeInvalidCompasses) {
                    inventory.setItem(slot, ItemStack.EMPTY);
                    removedInvalidCompasses++;
                }
                continue;
            }

            if (!retainedGraveIds.add(graveId)) {
                if (GraveConfig.get().compass.removeDuplicateCompasses) {
                    inventory.setItem(slot, ItemStack.EMPTY);
                    removedDuplicateCompasses++;
                }
                continue;
            }

            // Compasses for a grave without a position are removed regardless of config and
            // counted with the invalid ones; removing the id from the retained set sends any later
            // compass for that grave to this branch as well.
            if (grave.gravePosition() == null) {
                inventory.setItem(slot, ItemStack.EMPTY);
                retainedGraveIds.remove(graveId);
                removedInvalidCompasses++;
                continue;
            }

            // The compass is rewritten every check, so its target, name and lore follow grave
            // moves and the player's current language. While the grave's dimension is not loaded,
            // the compass is left as it is.
            if (findLevel(server, grave.gravePosition().dimension()) != null) {
                configureCompass(server, player, stack, grave);
            }
        }
        if (removedInvalidCompasses > 0 || removedDuplicateCompasses > 0) {
            // Only the open container menu is synced here.
            player.containerMenu.broadcastChanges();
            boolean german = PlayerLanguageService.getLanguage(player) == GraveLanguage.GERMAN;
            if (removedInvalidCompasses > 0) {
                player.sendSystemMessage(Component.literal(german
                        ? removedInvalidCompasses
                        + " ungültige Grabkompasse wurden entfernt, weil die zugehörigen Gräber nicht mehr existieren."
                        : removedInvalidCompasses
                        + " invalid grave compasses were removed because their graves no longer exist."));
            }
            if (removedDuplicateCompasses > 0) {
                player.sendSystemMessage(Component.literal(german
                        ? removedDuplicateCompasses
                        + " doppelte Grabkompasse wurden entfernt. Pro Grab bleibt genau ein Kompass erhalten."
                        : removedDuplicateCompasses
                        + " duplicate grave compasses were removed. Exactly one compass per grave was retained."));
            }
        }
    }

    /**
     * Removes dropped grave compasses near the player whose grave no longer exists.
     * Uses the persistent custom grave id, so it works independently of display names.
     */
    private static void removeInvalidDroppedCompassesNear(ServerPlayer player, GraveSavedData savedData) {
        ServerLevel level = player.level();
        // Searches only the player's own level, inside the player's bounding box grown by 128
        // blocks on every side; other item types return no id and are skipped.
        for (ItemEntity itemEntity : level.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(128.0))) {
            UUID graveId = readGraveId(itemEntity.getItem()).orElse(null);
            // A compass is discarded only when its id is absent from saved data; the position
            // check used for inventories does not apply here.
            if (graveId == null || savedData.contains(graveId)) {
                continue;
            }
            itemEntity.discard();
        }
    }

    /**
     * Matches the dimension's identifier text, such as minecraft:overworld, against the stored
     * string and returns null when no loaded level matches.
     */
    private static ServerLevel findLevel(MinecraftServer server, String dimensionId) {
        for (ServerLevel level : server.getAllLevels()) {
            String currentDimension = level.dimension().identifier().toString();
            if (currentDimension.equals(dimensionId)) {
                return level;
            }
        }
        return null;
    }

    /**
     * Any language other than German falls back to English.
     */
    private static void sendMessage(ServerPlayer player, String english, String german) {
        player.sendSystemMessage(Component.literal(
                PlayerLanguageService.getLanguage(player) == GraveLanguage.GERMAN ? german : english
        ));
    }
}
