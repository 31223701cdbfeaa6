// Stand-in for Fabric API's PermissionContextOwner (net.fabricmc.fabric.api.permission.v1), written for this mod's tests and example; not the real class.
package net.fabricmc.fabric.api.permission.v1;

/** Anything permissions are checked on: a command source or an entity. */
public interface PermissionContextOwner {
    /** Operator level 0..4. */
    int permissionLevel();
}
