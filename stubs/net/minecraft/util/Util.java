package net.minecraft.util;

import java.nio.file.Path;

/** Stand-in for the game's utilities: the platform opener prints the path it was asked to open. */
public final class Util {
    private static final Platform PLATFORM = new Platform();

    private Util() {
    }

    public static Platform getPlatform() {
        return PLATFORM;
    }

    /** Opens files and folders the way the desktop would. */
    public static final class Platform {
        public void openPath(Path path) {
            System.out.println("[open] " + path.toAbsolutePath());
        }
    }
}
