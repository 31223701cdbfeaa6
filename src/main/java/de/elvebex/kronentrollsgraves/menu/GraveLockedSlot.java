package de.elvebex.kronentrollsgraves.menu;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Gesperrter Platz für die ungenutzten Grabslots (weder Inhalt noch Knopf).
 */
public final class GraveLockedSlot extends Slot {

    public GraveLockedSlot(
            Container container,
            int containerSlot,
            int x,
            int y
    ) {
        super(
                container,
                containerSlot,
                x,
                y
        );
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public boolean mayPickup(Player player) {
        return false;
    }
}
