// Stand-in for Minecraft's HoverEvent (net.minecraft.network.chat), written for this mod's tests and example; not the real class.
package net.minecraft.network.chat;

public sealed interface HoverEvent permits HoverEvent.ShowText {
    Action action();

    enum Action {
        SHOW_TEXT
    }

    record ShowText(Component value) implements HoverEvent {
        @Override
        public Action action() {
            return Action.SHOW_TEXT;
        }
    }
}
