/*
 * Pairs a non-negative slot index with a non-empty item stack. The stack is copied when the record
 * is built and again on every read, so no holder shares a mutable stack with the record.
 */
package de.elvebex.kronentrollsgraves.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.item.ItemStack;

/**
 * Ein einzelner gespeicherter Inventarplatz.
 *
 * Der interne ItemStack wird beim Speichern und beim Herausgeben kopiert.
 * Dadurch bleibt der gespeicherte Stack unveränderlich.
 */
public record StoredGraveItem(
    int slot,
    ItemStack stack
) {
    /**
     * Encoding reads the stack through internalStack, which skips the extra copy that stack()
     * would make.
     */
    public static final Codec<StoredGraveItem> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.INT.fieldOf("slot").forGetter(StoredGraveItem::slot),
        ItemStack.CODEC.fieldOf("stack").forGetter(StoredGraveItem::internalStack)
    ).apply(instance, StoredGraveItem::new));

    public StoredGraveItem {
        if (slot < 0) {
            throw new IllegalArgumentException(
                "Der Inventarplatz darf nicht negativ sein."
            );
        }

        if (stack == null) {
            throw new IllegalArgumentException(
                "Der ItemStack darf nicht null sein."
            );
        }

        if (stack.isEmpty()) {
            throw new IllegalArgumentException(
                "Ein gespeicherter Inventarplatz darf keinen leeren ItemStack enthalten."
            );
        }

        // The copy is taken after validation, so later changes to the caller's stack do not affect
        // this record.
        stack = stack.copy();
    }

    @Override
    public ItemStack stack() {
        return stack.copy();
    }

    private ItemStack internalStack() {
        return stack;
    }

    /**
     * Reads the count straight from the held stack, without making a copy.
     */
    public int itemCount() {
        return stack.getCount();
    }
}
