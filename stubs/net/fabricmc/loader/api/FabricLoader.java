package net.fabricmc.loader.api;

import java.nio.file.Path;

/** Stand-in for the Fabric loader: the config folder is config/ under the game directory. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The game directory is the working directory, as when the game starts. */
    public Path getConfigDir() {
        return Path.of("config").toAbsolutePath();
    }
}
