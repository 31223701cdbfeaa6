package de.elvebex.kronentrollsgraves.menu;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Darstellung für die echten Inhaltsslots des Grabes.
 *
 * Alle Slots nutzen denselben Container, unterscheiden sich jedoch
 * durch verschiedene Containerpositionen.
 */
public final class GraveContentSlot extends Slot {

    private final boolean readOnly;

    public GraveContentSlot(
            Container container,
            int containerSlot,
            int x,
            int y,
            boolean readOnly
    ) {
        super(
                container,
                containerSlot,
                x,
                y
        );

        this.readOnly = readOnly;
    }

    /**
     * Nothing can ever be put into a grave slot; items can only be taken out.
     */
    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public boolean mayPickup(Player player) {
        return !readOnly;
    }
}
