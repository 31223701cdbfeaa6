// Stand-in for Fabric Loader's ModInitializer (net.fabricmc.api), written for this mod's tests and example; not the real interface.
package net.fabricmc.api;

/** A mod's "main" entrypoint; StandInLauncher calls it once at start-up. */
public interface ModInitializer {
    void onInitialize();
}
