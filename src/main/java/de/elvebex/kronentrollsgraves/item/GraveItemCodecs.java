/*
 * Collects shared codecs for single item stacks, lists of stacks, and lists of slot-tagged stored
 * items, so persistence code reuses one definition of each.
 */
package de.elvebex.kronentrollsgraves.item;

import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Zentrale Codec-Definitionen für Grabinhalte.
 */
public final class GraveItemCodecs {
    private GraveItemCodecs() {
    }

    public static final Codec<ItemStack> ITEM_STACK_CODEC = ItemStack.CODEC;

    public static final Codec<List<ItemStack>> ITEM_STACK_LIST_CODEC =
            ITEM_STACK_CODEC.listOf();

    /**
     * Each list element is handled by StoredGraveItem.CODEC.
     */
    public static final Codec<List<StoredGraveItem>> STORED_GRAVE_ITEM_LIST_CODEC =
            StoredGraveItem.CODEC.listOf();
}
