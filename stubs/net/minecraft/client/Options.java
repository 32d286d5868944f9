package net.minecraft.client;

/** Stand-in for the game options: the stand-in keeps no options.txt, so saving does nothing. */
public class Options {
    public void save() {
    }
}
