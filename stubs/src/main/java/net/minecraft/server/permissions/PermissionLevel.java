// Stand-in for Minecraft's PermissionLevel (net.minecraft.server.permissions), written for this mod's tests and example; not the real class.
package net.minecraft.server.permissions;

public enum PermissionLevel {
    GAMEMASTERS(2), ADMINS(3);

    private final int level;

    PermissionLevel(int level) {
        this.level = level;
    }

    public int level() {
        return level;
    }
}
