package net.minecraft.resources;

/** Stand-in for the game's namespaced resource id. */
public record Identifier(String namespace, String path) {
    /**
     * No character check here, unlike the game.
     */
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }
}
