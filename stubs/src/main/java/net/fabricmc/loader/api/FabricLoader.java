// Stand-in for Fabric Loader's FabricLoader (net.fabricmc.loader.api), written for this mod's tests and example; not the real interface.
package net.fabricmc.loader.api;

import java.nio.file.Path;

/** Game folder = system property {@code fabric.gameDir}, else the working directory. */
public interface FabricLoader {
    static FabricLoader getInstance() {
        return () -> Path.of(System.getProperty("fabric.gameDir", "")).toAbsolutePath().normalize();
    }

    Path getGameDir();

    default Path getConfigDir() {
        return getGameDir().resolve("config");
    }
}
