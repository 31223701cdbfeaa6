// Stand-in for Minecraft's ItemLore (net.minecraft.world.item.component), written for this mod's tests and example; not the real class.
package net.minecraft.world.item.component;

import net.minecraft.network.chat.Component;

import java.util.List;

public record ItemLore(List<Component> lines) {
    public ItemLore {
        lines = List.copyOf(lines);
    }
}
