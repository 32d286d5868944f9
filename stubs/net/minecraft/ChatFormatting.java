package net.minecraft;

/** Stand-in for the game's chat colours: only the one the mod uses. */
public enum ChatFormatting {
    RED
}
