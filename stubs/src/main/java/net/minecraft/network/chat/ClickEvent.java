// Stand-in for Minecraft's ClickEvent (net.minecraft.network.chat), written for this mod's tests and example; not the real class.
package net.minecraft.network.chat;

public sealed interface ClickEvent permits ClickEvent.RunCommand, ClickEvent.CopyToClipboard {
    Action action();

    /** The command or text the event carries. */
    String value();

    enum Action {
        RUN_COMMAND, COPY_TO_CLIPBOARD;

        public String getSerializedName() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    record RunCommand(String command) implements ClickEvent {
        @Override
        public Action action() {
            return Action.RUN_COMMAND;
        }

        @Override
        public String value() {
            return command;
        }
    }

    record CopyToClipboard(String value) implements ClickEvent {
        @Override
        public Action action() {
            return Action.COPY_TO_CLIPBOARD;
        }
    }

    static ClickEvent of(Action action, String value) {
        return switch (action) {
            case RUN_COMMAND -> new RunCommand(value);
            case COPY_TO_CLIPBOARD -> new CopyToClipboard(value);
        };
    }
}
