// Stand-in for Minecraft's PermissionLevel (net.minecraft.server.permissions), written for this mod's tests and example; not the real class.
package net.minecraft.server.permissions;

public enum PermissionLevel {
    ALL(0), MODERATORS(1), GAMEMASTERS(2), ADMINS(3), OWNERS(4);

    private final int level;

    PermissionLevel(int level) {
        this.level = level;
    }

    public int level() {
        return level;
    }
}
